/*
 * Immutable record pairing a topic's grade and subject with its accuracy and attempt count.
 */
package com.example.ui.viewmodel

data class WeakTopicAlert(
    val topicId: String,
    val topicTitle: String,
    val grade: Int,
    val subject: String,
    val accuracyPercent: Int,
    val totalAttempts: Int
)

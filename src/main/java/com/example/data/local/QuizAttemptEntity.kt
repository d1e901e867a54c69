/*
 * Records one answered quiz question with its topic, correctness, hint use and points, timestamped
 * at creation by default.
 */
package com.example.data.local

data class QuizAttemptEntity(
    val id: Long = 0,
    val topicId: String,
    val topicTitle: String,
    val grade: Int,
    val subject: String,
    val section: String,
    val questionId: Long,
    val isCorrect: Boolean,
    val usedHint: Boolean,
    val pointsEarned: Int,
    val timestamp: Long = System.currentTimeMillis()
)

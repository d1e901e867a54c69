/*
 * Room row for one lesson topic, keyed by a string id that the caller supplies.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt is taken when the object is built, in epoch milliseconds.
 */
@Entity(tableName = "lesson_topics")
data class LessonTopicEntity(
    @PrimaryKey val id: String,
    val grade: Int,
    val subject: String,
    val title: String,
    val description: String,
    val isAiGenerated: Boolean = false,
    val isApproved: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)

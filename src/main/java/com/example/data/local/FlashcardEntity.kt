/*
 * Room row for one flashcard, linked to its lesson topic only by the topicId string, with no
 * foreign key declared.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room generates id on insert, so new cards pass the default 0.
 */
@Entity(tableName = "flashcards")
data class FlashcardEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val topicId: String,
    val section: String,
    val thesis: String,
    val explanation: String,
    val example: String,
    val tipBadge: String = "",
    val orderIndex: Int = 0,
    val visualEmoji: String = "",
    val imagineStory: String = "",
    val formalExplanation: String = "",
    val commonTrap: String = "",
    val remoteId: String? = null
)

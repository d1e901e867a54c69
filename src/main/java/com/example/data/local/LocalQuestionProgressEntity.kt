/*
 * Room row holding solve progress for one question, keyed by questionKey.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_question_progress")
data class LocalQuestionProgressEntity(
    @PrimaryKey val questionKey: String,
    val timesSolved: Int = 0,
    val lastResult: Boolean? = null,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Getter-only alias with no backing field, so it always reads timesSolved.
     */
    val seenCount: Int get() = timesSolved
}

/*
 * Immutable step record bundling its questions with a target grade and difficulty; completion
 * defaults to false.
 */
package com.example.ui.viewmodel

import com.example.data.local.QuizQuestionEntity

data class RemedialStep(
    val stepIndex: Int,
    val gradeTarget: Int,
    val titleCyrillic: String,
    val subtitleCyrillic: String,
    val difficultyLevel: Int,
    val questions: List<QuizQuestionEntity>,
    val isCompleted: Boolean = false
)

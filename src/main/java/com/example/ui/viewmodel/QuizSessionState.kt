/*
 * Holds one quiz run's state: the topic, mode, questions and position, the answer being entered,
 * the result of the last submission and running totals. Every property is a val, so any change
 * needs a new instance.
 */
package com.example.ui.viewmodel

import com.example.data.local.LessonTopicEntity
import com.example.data.local.QuizQuestionEntity

/**
 * The defaults start at the first question with nothing selected and every total at zero.
 */
data class QuizSessionState(
    val topic: LessonTopicEntity,
    val modeTitle: String,
    val sectionKey: String,
    val isDoublePoints: Boolean,
    val questions: List<QuizQuestionEntity>,
    val currentIndex: Int = 0,
    val selectedSingleIndex: Int? = null,
    val selectedMultipleIndices: Set<Int> = emptySet(),
    val selectedElementIndices: Set<Int> = emptySet(),
    val typedAnswer: String = "",
    val hintRevealed: Boolean = false,
    val hintMessage: String? = null,
    val isSubmitted: Boolean = false,
    val isCurrentCorrect: Boolean = false,
    val lastEarnedXp: Int = 0,
    val lastEarnedCoins: Int = 0,
    val totalCorrect: Int = 0,
    val totalXpEarned: Int = 0,
    val totalCoinsEarned: Int = 0,
    val isFinished: Boolean = false,
    val remedialStepIndex: Int? = null
) {
    /**
     * getOrNull gives null rather than throwing when currentIndex is past the end or the list is
     * empty, for example index 5 with five questions.
     */
    val currentQuestion: QuizQuestionEntity?
        get() = questions.getOrNull(currentIndex)
}

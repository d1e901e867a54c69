/*
 * Renders one lazy-list row for a lesson topic. The item at the index is cast to
 * LessonTopicEntity, and its flashcards and approved quiz questions are counted from the full
 * lists. Those counts, along with the other constructor values, go into TopicSelectionCardContent
 * inside a bordered full-width Surface. The two grade rating states are passed through unchanged,
 * so the card shares them with the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.local.AppModule
import com.example.data.local.FlashcardEntity
import com.example.data.local.LessonTopicEntity
import com.example.data.local.QuizQuestionEntity

private class TopicItemsContent(
    private val items: List<Any>,
    private val allFlashcards: List<FlashcardEntity>,
    private val allQuestions: List<QuizQuestionEntity>,
    private val accent: Color,
    private val module: AppModule,
    private val onLaunchTopic: (LessonTopicEntity, Int, Boolean) -> Unit,
    private val currentGradeRating: MutableIntState,
    private val targetGradeRating: MutableIntState,
    private val shadow: Color,
) : @Composable LazyItemScope.(index: Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a LessonTopicEntity; any other type throws ClassCastException.
        val t = items[index] as LessonTopicEntity

        val cards = allFlashcards.count { it.topicId == t.id }
        // Unapproved questions are left out of both totals, e.g. three approved questions with one
        // never solved give questions 3 and freshQ 1.
        val allSubQuestions =
            allQuestions.filter { it.topicId == t.id && it.isApproved }
        val questions = allSubQuestions.count()
        val freshQ = allSubQuestions.count { it.timesSolved == 0 }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.5.dp, accent.copy(alpha = 0.45f)),
        ) {
            TopicSelectionCardContent(
                t,
                module,
                accent = accent,
                shadow = shadow,
                freshQ = freshQ,
                cards = cards,
                questions = questions,
                onLaunchTopic = onLaunchTopic,
                currentGradeRating = currentGradeRating,
                targetGradeRating = targetGradeRating,
            )
        }
    }
}

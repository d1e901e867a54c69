/*
 * Builds the content for three navigation destinations: competition practice, a remedial path and
 * the running quiz. Each one reads Compose State values and hands a screen its data and callbacks.
 * The competition and remedial callbacks call model.startQuizSession with the questions they chose
 * and only then navigate to "quiz", so the session is set before quizContent reads it. The quiz
 * destination passes the screen's actions straight to view model methods.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.local.FlashcardEntity
import com.example.data.local.LessonTopicEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.SectionKind
import com.example.data.local.UserProfileEntity
import com.example.ui.screens.CompetitionScreen
import com.example.ui.screens.QuizScreen
import com.example.ui.screens.RemedialPathScreen
import com.example.ui.viewmodel.QuizSessionState
import com.example.ui.viewmodel.RemedialPlanState
import com.example.ui.viewmodel.RemedialStep
import com.example.ui.viewmodel.ZnanjkoViewModel

@Composable
private fun competitionContent(
    controller: NavHostController,
    model: ZnanjkoViewModel,
    topicsState: State<List<LessonTopicEntity>>,
    selectedTopicState: State<String>,
    flashcardsState: State<List<FlashcardEntity>>,
    quizState: State<List<QuizQuestionEntity>>,
    contentScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // If no topic matches the selected id, this destination draws nothing.
    val topic = topicsState.value
        .find { it.id == selectedTopicState.value }
    if (topic != null) {
        // Without competition material, fall back to all topic cards and to harder questions.
        val competitionCards = flashcardsState.value
            .filter { it.topicId == topic.id && it.section == SectionKind.COMPETITION.key }
        val cards: List<FlashcardEntity> = if (competitionCards.isNotEmpty()) {
            competitionCards
        } else {
            flashcardsState.value.filter { it.topicId == topic.id }
        }
        val allCompetition = quizState.value
            .filter { it.topicId == topic.id && it.section == SectionKind.COMPETITION.key }
        val questions: List<QuizQuestionEntity> =
            if (allCompetition.isNotEmpty()) {
                allCompetition
            } else {
                // Example: with no competition questions and topic questions of difficulty 2, 3
                // and 5, only the last two are kept. If none reach 3, the list is empty and the
                // screen gets totalQuestions 0.
                quizState.value
                    .filter { it.topicId == topic.id && it.difficulty >= 3 }
            }
        // A question counts as unseen only when timesSolved is 0. For example, questions solved 0,
        // 2 and 0 times give unseenCount 2 out of totalQuestions 3.
        val unseenCount = questions.count { it.timesSolved == 0 }
        val totalQuestions = questions.size
        val onBack: () -> Unit = { controller.popBackStack() }
        // The list given to the session is the same one counted for the screen, so the numbers
        // shown match what is played.
        val onStart: () -> Unit = {
            model.startQuizSession(
                topic,
                SectionKind.COMPETITION.key,
                true,
                questions,
                "Такмичарски полигон (2×)"
            )
            controller.navigate("quiz")
        }
        CompetitionScreen(
            topic = topic,
            flashcards = cards,
            totalQuestions = totalQuestions,
            unseenCount = unseenCount,
            onBack = onBack,
            onStart = onStart
        )
    }
}

@Composable
private fun remedialContent(
    controller: NavHostController,
    state: State<RemedialPlanState?>,
    model: ZnanjkoViewModel,
    contentScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // The plan may be null and is passed through as is, so RemedialPathScreen must handle a
    // missing plan.
    val plan = state.value
    val onBack: () -> Unit = { controller.popBackStack() }
    val onStep: (RemedialStep) -> Unit = { step ->
        // The plan is read again when the step is started.
        val currentPlan = state.value
        if (currentPlan != null) {
            // Each step starts a session with the remedial section key, false as the third
            // argument, that step's questions, a title built from its grade target, and its
            // stepIndex. If the plan has become null, neither the session nor the navigation
            // happens.
            model.startQuizSession(
                currentPlan.topic,
                SectionKind.REMEDIAL.key,
                false,
                step.questions,
                "Допунска • Оцена ${step.gradeTarget}",
                step.stepIndex
            )
            controller.navigate("quiz")
        }
    }
    RemedialPathScreen(
        plan = plan,
        onBack = onBack,
        onStartStep = onStep
    )
}

@Composable
private fun quizContent(
    entity: UserProfileEntity,
    controller: NavHostController,
    model: ZnanjkoViewModel,
    state: State<QuizSessionState>,
    contentScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // The screen gets the current session state and the profile's coin balance. Back and close
    // both just pop the back stack.
    val quizState = state.value
    val onBack: () -> Unit = { controller.popBackStack() }
    val onClose: () -> Unit = { controller.popBackStack() }
    // Method references send the answer, hint, rating, retry and review actions straight to the
    // view model, so every change to the session happens there.
    QuizScreen(
        quizState = quizState,
        coins = entity.coins,
        onBack = onBack,
        onAnswer = model::answerQuestion,
        onHint = model::requestHint,
        onSkipHint = model::skipHint,
        onNext = model::nextQuestion,
        onRate = model::rateQuestion,
        onRetryMistakes = model::retryMistakes,
        onReviewCards = model::reviewCards,
        onFinishLearning = model::finishLearning,
        onClose = onClose
    )
}

/*
 * Shows the home destination by reading each collected State value and passing it, along with
 * callbacks, to HomeScreen. Most callbacks are method references to the view model. The rest
 * update the view model first and then navigate to a route string, so the view model changes
 * before the next destination is composed. The correct-answer total is counted here rather than
 * passing the attempts list.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.local.AppModule
import com.example.data.local.LessonTopicEntity
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.PlatformHub
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.SectionKind
import com.example.data.local.UserProfileEntity
import com.example.ui.screens.HomeScreen
import com.example.ui.viewmodel.KlikercicUiState
import com.example.ui.viewmodel.ZnanjkoViewModel

// Home destination content: reads the collected states and wires HomeScreen's callbacks
// to the view model and to navigation.
@Composable
private fun AnimatedContentScope.ZnanjkoHomeContent(
    entity: UserProfileEntity,
    model: ZnanjkoViewModel,
    controller: NavHostController,
    levelState: State<Int>,
    hubState: State<PlatformHub>,
    topicsState: State<List<LessonTopicEntity>>,
    questionsState: State<List<QuizQuestionEntity>>,
    attemptsState: State<List<QuizAttemptEntity>>,
    showProgressState: State<Boolean>,
    selectedAnswerState: State<String?>,
    uiState: State<KlikercicUiState>,
    progressState: State<Map<String, LocalQuestionProgressEntity>>,
    backStackEntry: NavBackStackEntry
) {
    // Arguments are positional, so their order must match HomeScreen's parameter list. Reading
    // each .value here makes this content recompose whenever any of those states changes. The
    // count argument tallies only attempts with isCorrect set; for example, five attempts with
    // three correct pass 3.
    HomeScreen(
        hubState.value,
        levelState.value,
        entity,
        topicsState.value,
        questionsState.value,
        attemptsState.value.count { attemptItem -> attemptItem.isCorrect },
        showProgressState.value,
        selectedAnswerState.value,
        uiState.value,
        progressState.value,
        model::setLevel,
        model::toggleProgressTable,
        { controller.navigate("edit_profile") },
        { model.refreshDatabaseFromSupabase(true) },
        { module: AppModule ->
            model.selectModule(module)
            // The module is stored in the view model before navigating. Each route string must
            // match a destination registered on this controller, or navigate throws.
            controller.navigate("select_topic")
        },
        { openMindPuzzleRoute(model, controller, levelState) },
        {
            // The chess academy load is started before navigating.
            model.loadChessAcademy()
            controller.navigate("chess_academy")
        },
        { openKlikercicRoute(model, controller, levelState) },
        { topic: LessonTopicEntity ->
            model.startQuizSession(topic, SectionKind.QUIZ.key, false)
            // The session starts from this topic under the QUIZ section key with the flag set to
            // false, and only then does navigation move to the quiz route.
            controller.navigate("quiz")
        },
        model::startFinePractice,
        model::unlockNextLevel,
        model::checkAnswer,
        model::toggleSolution,
        model::goNext,
        { model.loadKlikercicFromSupabase(true) },
        model::purchaseKlicker,
        model::updateQuestionStatus,
        model::restartForNewDay,
        model::cancelQuiz,
        model::requestKlickerAdvice,
        model::checkKlickerci,
        model::startDailyQuiz,
        model::closeQuiz,
        model::listenText,
        model::sendKlickerFeedback,
    )
}

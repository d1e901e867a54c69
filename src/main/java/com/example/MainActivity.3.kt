/*
 * Composable route bodies and navigation helpers that read view-model state holders, pass their
 * current values into screens, and turn screen callbacks into view-model calls followed by
 * NavHostController navigation. Each callback updates the view model first and navigates second,
 * so the view-model work is started before the route changes. Topic selection branches on the
 * selected hub to pick both the view-model call and the target route. The learn route matches the
 * active topic id against the topic list and filters flashcards and questions by that topic.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.local.AppModule
import com.example.data.local.AvatarOption
import com.example.data.local.FlashcardEntity
import com.example.data.local.LessonTopicEntity
import com.example.data.local.PlatformHub
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.SectionKind
import com.example.data.local.UserProfileEntity
import com.example.ui.screens.LearnScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.TopicSelectionScreen
import com.example.ui.viewmodel.AudioSettingsUiState
import com.example.ui.viewmodel.ZnanjkoViewModel

// Navigation routes for onboarding, topic selection and learning, and their helpers.
private fun ZnanjkoViewModel.openAsocijacije(navController: NavHostController, selectedAvatarState: androidx.compose.runtime.State<Int>) {
    // The state is read once, at call time, so the value passed is whatever the holder holds when
    // the helper runs.
    openAsocijacije(selectedAvatarState.value)
    navController.navigate("asocijacije")
}

/**
 * Same pattern as the helper above: a view-model call with the current state value, then
 * navigation to the "moj_broj" route.
 */
private fun ZnanjkoViewModel.openMojBroj(navController: NavHostController, selectedAvatarState: androidx.compose.runtime.State<Int>) {
    openMojBroj(selectedAvatarState.value)
    navController.navigate("moj_broj")
}

@Composable
private fun AnimatedContentScope.onboardingRoute(
    backStackEntry: NavBackStackEntry,
    profile: UserProfileEntity,
    onClose: () -> Unit,
    viewModel: ZnanjkoViewModel,
    navController: NavHostController,
    selectedAvatarState: androidx.compose.runtime.State<Int>,
    selectedHubState: androidx.compose.runtime.State<PlatformHub>,
    klikercicUiState: androidx.compose.runtime.State<KlikercicUiState>,
    audioUiState: androidx.compose.runtime.State<AudioSettingsUiState>
) {
    // The value of selectedAvatarState is passed as the grade level here.
    OnboardingScreen(
        childName = profile.name,
        // A blank stored avatar falls back to the owl
        avatarId = profile.avatarId.ifBlank { AvatarOption.OWL.id },
        gradeLevel = selectedAvatarState.value,
        selectedHub = selectedHubState.value,
        ageGroup = klikercicUiState.value.selectedAgeGroup,
        spoofEnabled = true,
        reportReady = false,
        onBack = null,
        onClose = onClose,
        audioSettings = audioUiState.value,
        onPlayIntro = viewModel::playAudioIntro,
        onPlayGrade = viewModel::playAudioGrade,
        onPlayAge = viewModel::playAudioAge,
        onPlayPlatform = viewModel::playAudioPlatform,
        onPlayAll = viewModel::playAllAudioOnboarding,
        onFinish = { name, avatarId, grade, selectedHub, selectedAgeGroup ->
            viewModel.saveProfile(name, avatarId, grade, selectedHub, selectedAgeGroup, false)
            navController.popBackStack()
        }
    )
}

/**
 * Renders topic selection and turns a tapped topic into a view-model call plus navigation, chosen
 * by the currently selected hub.
 */
@Composable
private fun AnimatedContentScope.topicSelectionRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: ZnanjkoViewModel,
    navController: NavHostController,
    selectedHubState: androidx.compose.runtime.State<AppModule>,
    selectedAvatarState: androidx.compose.runtime.State<Int>,
    selectedAvatarIdState: androidx.compose.runtime.State<String>,
    topicsState: androidx.compose.runtime.State<List<LessonTopicEntity>>,
    flashcardsState: androidx.compose.runtime.State<List<FlashcardEntity>>,
    questionsState: androidx.compose.runtime.State<List<QuizQuestionEntity>>,
    refreshingState: androidx.compose.runtime.State<Boolean>
) {
    // Reading selectedHubState.value inside onSelectTopic uses the hub selected at tap time, not
    // the one selected when the screen was composed.
    TopicSelectionScreen(
        selectedHub = selectedHubState.value,
        selectedAvatar = selectedAvatarState.value,
        avatarId = selectedAvatarIdState.value,
        topics = topicsState.value,
        flashcards = flashcardsState.value,
        questions = questionsState.value,
        refreshing = refreshingState.value,
        onBack = { navController.popBackStack() },
        onSelectGrade = viewModel::setSelectedGrade,
        onSelectSubject = viewModel::setSelectedSubject,
        onSelectTopic = { topic, correct, total ->
            when (selectedHubState.value) {
                // LEARN and COMPETITION both open the topic through openTopicForLearn and differ
                // only in the route they navigate to.
                AppModule.LEARN -> {
                    viewModel.openTopicForLearn(topic.id)
                    navController.navigate("learn")
                }
                AppModule.QUIZ -> {
                    // neverEnding = false is passed to start the quiz session, the same way
                    // learnRoute's onStartQuiz does.
                    viewModel.startQuizSession(topic, SectionKind.QUIZ.key, neverEnding = false)
                    navController.navigate("quiz")
                }
                AppModule.COMPETITION -> {
                    viewModel.openTopicForLearn(topic.id)
                    navController.navigate("competition")
                }
                AppModule.REMEDIAL -> {
                    // The correct and total counts reported by the screen for this topic are
                    // handed to the remedial plan before its route opens.
                    viewModel.buildRemedialPlan(topic, correct, total)
                    navController.navigate("remedial_path")
                }
            }
        },
        onSyncRemote = { viewModel.refreshDatabaseFromSupabase(force = true) }
    )
}

/**
 * If activeTopicIdState is null or matches no loaded topic, the let block is skipped and the route
 * renders nothing.
 */
@Composable
private fun AnimatedContentScope.learnRoute(
    navController: NavHostController,
    viewModel: ZnanjkoViewModel,
    topicsState: androidx.compose.runtime.State<List<LessonTopicEntity>>,
    activeTopicIdState: androidx.compose.runtime.State<String?>,
    flashcardsState: androidx.compose.runtime.State<List<FlashcardEntity>>,
    questionsState: androidx.compose.runtime.State<List<QuizQuestionEntity>>
) {
    // unresolvedQuizCount counts only this topic's questions with timesSolved equal to 0, so a
    // topic with 5 questions, 2 of them solved at least once, reports 3. onStartQuiz pops "learn"
    // inclusively before opening "quiz", so going back from the quiz skips the learn screen and
    // returns to the entry below it. That entry is topic selection when learn was opened from
    // topicSelectionRoute.
    topicsState.value.firstOrNull { it.id == activeTopicIdState.value }?.let { topic ->
        LearnScreen(
            topic = topic,
            // Prefer the topic's learn-section cards, otherwise all of its cards
            flashcards = flashcardsState.value
                .filter { it.topicId == topic.id && it.section == SectionKind.LEARN.key }
                .ifEmpty { flashcardsState.value.filter { it.topicId == topic.id } },
            unresolvedQuizCount = questionsState.value.count { it.topicId == topic.id && it.timesSolved == 0 },
            onBack = { navController.popBackStack() },
            onComplete = { seconds -> viewModel.completeFlashcards(seconds) },
            onStartQuiz = {
                viewModel.startQuizSession(topic, SectionKind.QUIZ.key, neverEnding = false)
                navController.navigate("quiz") { popUpTo("learn") { inclusive = true } }
            }
        )
    }
}

/*
 * Two private composables on AnimatedContentScope each render one screen: the associations game
 * and the parent report. Each reads the current values of its Compose State holders and wraps
 * ViewModel methods in remembered callbacks. It then passes both to the screen composable, so the
 * screen never touches the ViewModel or NavHostController directly. The parent report's topic
 * handler is the one place that drives navigation beyond going back: it first asks the ViewModel
 * to prepare a game or path, then navigates to that route.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.UserProfileEntity
import com.example.ui.screens.AsocijacijeScreen
import com.example.ui.screens.ParentReportScreen
import com.example.ui.viewmodel.AsocijacijeUiState
import com.example.ui.viewmodel.AudioSettingsUiState
import com.example.ui.viewmodel.ParentReportUiState
import com.example.ui.viewmodel.ZnanjkoViewModel

@Composable
private fun AnimatedContentScope.AsocijacijeDestination(
    navController: NavHostController,
    viewModel: ZnanjkoViewModel,
    selectedGradeState: State<Int>,
    asocijacijeUiState: State<AsocijacijeUiState>,
    localQuestionProgressState: State<Map<String, LocalQuestionProgressEntity>>,
    entry: NavBackStackEntry,
) {
    // Reading each value during composition subscribes this function to it, so it recomposes
    // whenever the game state, grade or local progress map changes.
    val state = asocijacijeUiState.value
    val selectedGrade = selectedGradeState.value
    val localProgress = localQuestionProgressState.value
    // popBackStack returns a Boolean, so it is wrapped in a block typed as () -> Unit to match the
    // screen's onExit parameter.
    val onExit: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // The grade is read inside the lambda at call time rather than captured here, so a reload uses
    // whatever grade is current when it fires, even though the lambda itself is remembered.
    val onReload = remember(viewModel, selectedGradeState) { { viewModel.openAsocijacije(selectedGradeState.value) } }
    // Remembering method references keyed on viewModel passes the same function objects on every
    // recomposition until the ViewModel instance changes.
    val onStartRound = remember(viewModel) { viewModel::startAsocijacijeRound }
    val onChooseRandomField = remember(viewModel) { viewModel::chooseAsocijacijeFieldAt }
    val onChooseField = remember(viewModel) { viewModel::chooseAsocijacijeField }
    val onOpenCell = remember(viewModel) { viewModel::revealAsocijacijeCell }
    val onUseFinalAnswer = remember(viewModel) { viewModel::hideQuestionForFinalAnswer }
    val onSubmitFinalAnswer = remember(viewModel) { viewModel::submitAsocijacijeFinalAnswer }
    val onContinueAfterRound = remember(viewModel) { viewModel::continueAsocijacijeAfterRound }
    AsocijacijeScreen(
        state = state,
        selectedGrade = selectedGrade,
        localProgress = localProgress,
        onExit = onExit,
        onReload = onReload,
        onStartRound = onStartRound,
        onChooseRandomField = onChooseRandomField,
        onChooseField = onChooseField,
        onOpenCell = onOpenCell,
        onUseFinalAnswer = onUseFinalAnswer,
        onSubmitFinalAnswer = onSubmitFinalAnswer,
        onContinueAfterRound = onContinueAfterRound,
    )
}

@Composable
private fun AnimatedContentScope.ParentReportDestination(
    activeProfile: UserProfileEntity,
    viewModel: ZnanjkoViewModel,
    navController: NavHostController,
    selectedGradeState: State<Int>,
    parentReportState: State<ParentReportUiState>,
    audioSettingsState: State<AudioSettingsUiState>,
    entry: NavBackStackEntry,
) {
    // activeProfile is a plain entity, not a State, so a new name shows only when the caller
    // recomposes with a different entity.
    val profileName = activeProfile.name
    val state = parentReportState.value
    val audioSettings = audioSettingsState.value
    val onRefresh = remember(viewModel) { viewModel::refreshParentReport }
    val onExportCsv = remember(viewModel) { viewModel::exportParentReportCsv }
    val onExportJson = remember(viewModel) { viewModel::exportParentReportJson }
    // Routes a weak topic to the matching game by its id prefix; anything else opens the remedial path.
    val onPracticeTopic = remember(viewModel, navController, selectedGradeState) {
        { topicId: String ->
            when {
                // Branches are checked top to bottom and the first prefix match wins. For example,
                // "chess_x" loads the chess academy and then navigates to "chess_academy".
                topicId.startsWith("chess_") -> {
                    viewModel.loadChessAcademy()
                    navController.navigate("chess_academy")
                }
                topicId.startsWith("moj_broj_") -> {
                    viewModel.openMojBroj(selectedGradeState.value)
                    navController.navigate("moj_broj")
                }
                // Both prefixes open the associations game for the grade current at tap time, the
                // same call the associations screen uses to reload.
                topicId.startsWith("asoc_") || topicId.startsWith("asocijacija_") -> {
                    viewModel.openAsocijacije(selectedGradeState.value)
                    navController.navigate("asocijacije")
                }
                else -> {
                    // Any id matching none of the prefixes is passed whole to the ViewModel before
                    // the remedial route opens.
                    viewModel.openRemedialFromWeakTopic(topicId)
                    navController.navigate("remedial_path")
                }
            }
        }
    }
    ParentReportScreen(
        profileName = profileName,
        state = state,
        audioSettings = audioSettings,
        onRefresh = onRefresh,
        onExportCsv = onExportCsv,
        onExportJson = onExportJson,
        onPracticeTopic = onPracticeTopic,
    )
}

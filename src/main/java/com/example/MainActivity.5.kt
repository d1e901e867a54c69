/*
 * Builds the navigation-route content for two screens, the chess academy and Moj Broj, by turning
 * State holders into plain values and ZnanjkoViewModel methods into remembered callbacks. Data
 * flows from the caller's State objects into the screen composable, and user actions flow back out
 * either to the view model or to the NavHostController for going back. Neither function keeps any
 * state of its own. Both functions read the same math level from currentMathLevelState: the
 * academy passes it as the selected rule level, while Moj Broj also uses it when the screen is
 * entered.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.UserProfileEntity
import com.example.ui.screens.ChessAcademyScreen
import com.example.ui.screens.MojBrojScreen
import com.example.ui.viewmodel.ChessGameUiState
import com.example.ui.viewmodel.MojBrojUiState
import com.example.ui.viewmodel.ZnanjkoViewModel

// Route content of the chess academy: reads the collected states and wires the view model callbacks.
@Composable
private fun academyComposable(
    profile: UserProfileEntity,
    navController: NavHostController,
    vm: ZnanjkoViewModel,
    lessonsState: State<List<ChessLessonCard>>,
    challengesState: State<List<ChessChallengeItem>>,
    currentChessLessonState: State<Int>,
    chessSolvedState: State<Map<String, LocalQuestionProgressEntity>>,
    chessProgressLoadingState: State<Boolean>,
    chessGameState: State<ChessGameUiState>,
    currentMathLevelState: State<Int>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val lessons = lessonsState.value
    val challenges = challengesState.value
    val lessonIndex = currentChessLessonState.value
    val solved = chessSolvedState.value
    val loading = chessProgressLoadingState.value
    val gameState = chessGameState.value
    // Coins come straight from the profile argument instead of a State, so a new value shows up
    // only when the caller recomposes this function with a newer profile.
    val coins = profile.coins
    val currentMathLevel = currentMathLevelState.value

    // Declaring the type as () -> Unit throws away the Boolean that popBackStack returns. Keying
    // remember on the controller keeps the same lambda instance across recompositions until a
    // different controller is passed in.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // Each bound reference is remembered against vm, so the screen gets the same function instance
    // on every recomposition until the view model instance changes.
    val nextChessLesson = remember(vm) { vm::nextChessLesson }
    val previousChessLesson = remember(vm) { vm::previousChessLesson }
    val setCurrentChessLesson = remember(vm) { vm::setCurrentChessLesson }
    val startChessChallenge = remember(vm) { vm::startChessChallenge }
    val analyzeChessQuestion = remember(vm) { vm::analyzeChessQuestion }
    val confirmChessGameAnswer = remember(vm) { vm::confirmChessGameAnswer }
    val dismissChessGameDialog = remember(vm) { vm::dismissChessGameDialog }
    // This is a lambda rather than a member reference, and it calls startNewChessGame with no
    // arguments, so onNewChessGame receives a zero-argument function.
    val startNewChessGame = remember(vm) { { vm.startNewChessGame() } }
    val setChessPersonaId = remember(vm) { vm::setChessPersonaId }
    val undoLastChessMove = remember(vm) { vm::undoLastChessMove }
    val consumeChessTeseraMod = remember(vm) { vm::consumeChessTeseraMod }

    ChessAcademyScreen(
        lessons = lessons,
        challenges = challenges,
        currentChessLesson = lessonIndex,
        chessSolved = solved,
        chessProgressLoading = loading,
        chessGame = gameState,
        coins = coins,
        selectedRuleLevel = currentMathLevel,
        onBack = onBack,
        onNextChessLesson = nextChessLesson,
        onPreviousChessLesson = previousChessLesson,
        onSetCurrentChessLesson = setCurrentChessLesson,
        onStartChallenge = startChessChallenge,
        onAnalyzeQuestion = analyzeChessQuestion,
        onAnswer = confirmChessGameAnswer,
        onDismiss = dismissChessGameDialog,
        onNewChessGame = startNewChessGame,
        onSetChessPersona = setChessPersonaId,
        onUndo = undoLastChessMove,
        onConsumeTeseraMod = consumeChessTeseraMod
    )
}

// Route content of the Moj Broj screen; entering it opens Moj Broj at the current math level.
@Composable
private fun mojBrojComposable(
    navController: NavHostController,
    vm: ZnanjkoViewModel,
    currentMathLevelState: State<Int>,
    mojBrojState: State<MojBrojUiState>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val mojBroj = mojBrojState.value
    // This value is only used for display. The onEnter lambda below reads the level again when it
    // is called.
    val currentMathLevel = currentMathLevelState.value

    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // The level is read inside the lambda at call time, not captured when the lambda is
    // remembered. For example, if the level moves from 2 to 3 after the lambda was built, entering
    // the screen opens Moj Broj at level 3. The state object is part of the key, so swapping it
    // rebuilds the lambda.
    val openMojBroj = remember(vm, currentMathLevelState) { { vm.openMojBroj(currentMathLevelState.value) } }
    val setRules = remember(vm) { vm::setMojBrojRules }
    val startRound = remember(vm) { vm::startMojBrojRound }
    val openHintQuestion = remember(vm) { vm::openMojBrojHintQuestion }
    val closeHintQuestion = remember(vm) { vm::closeMojBrojHintQuestion }
    val submitHintAnswer = remember(vm) { vm::submitMojBrojHintAnswer }
    val submitFinalAnswer = remember(vm) { vm::submitMojBroj }
    val dismissResult = remember(vm) { vm::dismissMojBrojResult }

    // MojBrojScreen decides when to call onEnter. This function only supplies the lambda and never
    // calls it itself.
    MojBrojScreen(
        state = mojBroj,
        currentMathLevel = currentMathLevel,
        onBack = onBack,
        onEnter = openMojBroj,
        onSetRules = setRules,
        onStartRound = startRound,
        onOpenHintQuestion = openHintQuestion,
        onCloseHintQuestion = closeHintQuestion,
        onSubmitHintAnswer = submitHintAnswer,
        onSubmit = submitFinalAnswer,
        onDismiss = dismissResult
    )
}

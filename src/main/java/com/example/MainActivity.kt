/*
 * Builds the app's root Compose tree around one ZnanjkoViewModel. The root composable turns each
 * of the model's state flows into Compose state, so any new emission recomposes the content with
 * fresh values. A lifecycle observer passes resume, pause and stop events to the model for as long
 * as the composable stays in the composition. The collected values, a few derived flags and method
 * references to the model then go to ZnanjkoAppContent inside the script-mode provider, theme and
 * full-screen surface. User actions travel back into the model as calls and return as new state.
 */
package com.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.ZnanjkoTheme
import com.example.ui.viewmodel.ZnanjkoViewModel
import com.example.util.LocalScriptMode

/**
 * Screen route keys as plain strings; being private, they can be read only inside this file.
 */
private const val ROUTE_HOME = "home"
private const val ROUTE_SELECT_TOPIC = "select_topic"
private const val ROUTE_LEARN = "learn"
private const val ROUTE_QUIZ = "quiz"
private const val ROUTE_COMPETITION = "competition"
private const val ROUTE_REMEDIAL_PATH = "remedial_path"
private const val ROUTE_CHESS_ACADEMY = "chess_academy"
private const val ROUTE_EDIT_PROFILE = "edit_profile"
private const val ROUTE_PARENT_REPORT = "parent_report"
private const val ROUTE_MOJ_BROJ = "moj_broj"
private const val ROUTE_ASOCIJACIJE = "asocijacije"

// Root composable: collects the app's state, ties the view model to the lifecycle and
// provides the script mode before it lays out the themed content.
@Composable
private fun ZnanjkoAppRoot(model: ZnanjkoViewModel, onAction: () -> Unit) {
    // With the default minimum state of STARTED, each flow is collected only while the lifecycle
    // is at least started, and reading a delegated value during composition subscribes this scope
    // to its changes.
    val scriptMode by model.scriptMode.collectAsStateWithLifecycle()
    val profile by model.profile.collectAsStateWithLifecycle()
    val profileLoaded by model.profileLoaded.collectAsStateWithLifecycle()
    val topics by model.topics.collectAsStateWithLifecycle()
    val allFlashcards by model.allFlashcards.collectAsStateWithLifecycle()
    val allQuestions by model.allQuestions.collectAsStateWithLifecycle()
    val allAttempts by model.allAttempts.collectAsStateWithLifecycle()
    val parentReport by model.parentReport.collectAsStateWithLifecycle()
    val selectedModule by model.selectedModule.collectAsStateWithLifecycle()
    val selectedGrade by model.selectedGrade.collectAsStateWithLifecycle()
    val selectedSubject by model.selectedSubject.collectAsStateWithLifecycle()
    val activeTopicId by model.activeTopicId.collectAsStateWithLifecycle()
    val quizSession by model.quizSession.collectAsStateWithLifecycle()
    val remedialPlan by model.remedialPlan.collectAsStateWithLifecycle()
    val isSyncingSupabase by model.isSyncingSupabase.collectAsStateWithLifecycle()

    // A non-null feedback message also counts as being online when isOnline is derived below.
    val syncFeedbackMessage by model.syncFeedbackMessage.collectAsStateWithLifecycle()

    // Interactive Chess Academy state
    val chessLessons by model.chessLessons.collectAsStateWithLifecycle()
    val chessChallenges by model.chessChallenges.collectAsStateWithLifecycle()
    val chessChallengeIndex by model.chessChallengeIndex.collectAsStateWithLifecycle()
    val localProgress by model.localProgressMap.collectAsStateWithLifecycle()
    val isLoadingChess by model.isLoadingChess.collectAsStateWithLifecycle()

    val chessGame by model.chessGame.collectAsStateWithLifecycle()

    val studentGrade by model.studentGrade.collectAsStateWithLifecycle()
    val insufficientCoinsPrompt by model.insufficientCoinsPrompt.collectAsStateWithLifecycle()
    val mojBrojState by model.mojBrojState.collectAsStateWithLifecycle()
    val appUpdateState by model.appUpdateState.collectAsStateWithLifecycle()
    val asocijacijeState by model.asocijacijeState.collectAsStateWithLifecycle()
    val activeHub by model.activeHub.collectAsStateWithLifecycle()
    val klikercicState by model.klikercicState.collectAsStateWithLifecycle()
    val audioSettings by model.audioSettings.collectAsStateWithLifecycle()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, onDispose removes the old observer and a new
    // one is registered on the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.onAppForegrounded()
                // A normal move to the background delivers ON_PAUSE and then ON_STOP, so
                // onAppBackgrounded runs twice in a row and must tolerate repeated calls.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> model.onAppBackgrounded()
                else -> Unit
            }
        }
        // A newly added observer receives the events leading up to the lifecycle's current state,
        // so if the lifecycle is already resumed, onAppForegrounded is called right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from holding the model and this
        // composition after the root leaves it.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Descendants read the current script mode through LocalScriptMode, and readers of the local
    // see the new value whenever scriptMode changes.
    CompositionLocalProvider(LocalScriptMode provides scriptMode) {


        ZnanjkoTheme {

            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                // Example: isSyncingSupabase false and a null feedback message give false, while
                // either a running sync or any pending feedback message gives true.
                val isOnline = isSyncingSupabase || syncFeedbackMessage != null
                // Copied into a plain local because a delegated property cannot be smart-cast, and
                // so that one snapshot of the profile serves both canEdit and the profile
                // argument.
                val profileValue = profile
                // Editing is allowed while the profile is still loading, and once it has loaded
                // only if a profile exists. Example: profileLoaded true with a null profile gives
                // false, and profileLoaded false gives true whatever the profile.
                val canEdit = !profileLoaded || profileValue != null
                // Method references bind to this model instance. The profile that onGenerateAIQuiz
                // passes is read from its state when the lambda runs, not when it is built.
                // onOpenTopic sets the module to topic_details and the active topic id before
                // calling fetchTopicDetails, and ignores the title. onNavigateBack clears the
                // active hub before returning to the modules screen. getSkinsCatalog is called
                // again on every recomposition of this block.
                ZnanjkoAppContent(
                    profile = profileValue,
                    canEdit = canEdit,
                    updateState = appUpdateState,
                    studentGrade = studentGrade,
                    activeHub = activeHub,
                    klikercicState = klikercicState,
                    audioSettings = audioSettings,
                    isOnline = isOnline,
                    isSyncing = isSyncingSupabase,
                    topics = topics,
                    questions = allQuestions,
                    attempts = allAttempts,
                    syncFeedback = syncFeedbackMessage,
                    localProgressMap = localProgress,
                    onNavigateToLogin = onAction,
                    onSelectHub = model::selectHub,
                    selectedModule = selectedModule,
                    selectedGrade = selectedGrade,
                    selectedSubject = selectedSubject,
                    onGenerateAIQuiz = { topicId ->
                        model.generateAiMathQuiz(topicId, profile)
                    },
                    onGenerateTopicQuiz = { topicId ->
                        val isChemistry = selectedSubject == "Hemija" || topicId.contains("chem") || topicId.contains("hemij")
                        if (isChemistry) {
                            // The chemistry check is case-sensitive and matches either the
                            // selected subject or a substring of the id. For example, an id
                            // containing chem starts the chemistry quiz for studentGrade, and the
                            // topic id itself is not passed on.
                            model.startChemistryQuiz(studentGrade)
                        } else {
                            // Every topic that fails the chemistry check goes to the regular topic
                            // quiz by its id.
                            model.startTopicQuiz(topicId)
                        }
                    },
                    onOpenComprehensiveChess = model::openComprehensiveChess,
                    onOpenMojBroj = model::openMojBroj,
                    onOpenAsocijacije = model::openAsocijacije,
                    onGenerateChessLesson = { topicId -> model.generateChessLesson(topicId) },
                    onOpenTopic = { topicId, topicTitle ->
                        model.selectedModule.value = "topic_details"
                        model.activeTopicId.value = topicId
                        model.fetchTopicDetails(topicId)
                    },
                    onBackHome = { model.selectedModule.value = "modules" },
                    onStartRemedialPath = model::generateRemedialPath,
                    onSaveProfile = model::saveProfile,
                    onSignOut = model::signOut,
                    onSyncSupabase = model::syncWithSupabase,
                    onPurchaseMode = { },
                    onRestorePurchases = { },
                    onAnonymizeData = model::anonymizeAllStudentData,
                    onPullServerProgress = model::pullProgressFromServer,
                    skinsCatalog = model.getSkinsCatalog(),
                    onOpenParentReport = model::openParentReport,
                    parentReport = parentReport,
                    onNavigateToParentAuth = onAction,
                    onStartBossChallenge = model::startBossChallenge,
                    onPassCustomQuiz = model::passCustomQuiz,
                    onAnswerQuestion = model::answerQuestion,
                    onUseHint = model::useHint,
                    onGetChemistryHintStatus = model::getChemistryHintStatus,
                    onToggleFavoriteTopic = model::toggleFavoriteTopic,
                    onUseTimeFreeze = model::useTimeFreeze,
                    onUseXRay = { onXRayPass ->
                        model.useXRay { pass ->
                            onXRayPass(pass)
                        }
                    },
                    getCoins = model::getCoins,

                    onPurchaseModeHumanTutor = model::purchaseModeHumanTutor,
                    activeTopicId = activeTopicId,
                    topicDetailDataProvider = model::getTopicDetailDataFlow,
                    quizSession = quizSession,

                    remedialPlan = remedialPlan,

                    chessLessons = chessLessons,
                    chessChallenges = chessChallenges,
                    chessChallengeIndex = chessChallengeIndex,
                    isLoadingChess = isLoadingChess,
                    chessGame = chessGame,
                    onExecuteChessChallengeStep = model::executeChessChallengeStep,
                    onNavigateBack = {
                        model.activeHub.value = null
                        model.selectedModule.value = "modules"
                    },
                    onMojBrojInputAction = model::handleMojBrojInputAction,
                    onAsocijacijeAction = model::handleAsocijacijeAction,
                    onAsocijacijeHintRequest = model::useAsocijacijeHint,
                    onStartKonsultacije = model::startKonsultacije,
                    onSendChatMessage = model::sendChatMessage,
                    onGetKlikercicHint = model::getKlikercicHint,
                    onRedeemPromoCode = model::redeemPromoCode,
                    onManualSync = model::submitManualSync,
                    onDeleteAllStudentData = model::deleteAllStudentData,
                    onSetDyslexiaFont = model::setDyslexiaFriendly,
                    onSetAudioAutoRead = model::setAudioAutoRead,
                    onSetReducedMotion = model::setReducedMotion,
                    ttsProvider = model::getTtsProvider,
                    onDismissInsufficientCoins = model::dismissInsufficientCoinsPrompt,
                    onTopUpCoins = model::topUpCoins,
                    mojBrojState = mojBrojState,
                    asocijacijeState = asocijacijeState,
                    initialScreen = model.initialStartScreen
                )
            }
        }
    }
}

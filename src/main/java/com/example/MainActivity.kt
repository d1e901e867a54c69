/*
 * Builds the app's root Compose tree around one ZnanjkoViewModel. The root composable turns each
 * of the model's state flows into Compose state, so any new emission recomposes the content with
 * fresh values. A lifecycle observer passes resume, pause and stop events to the model for as long
 * as the composable stays in the composition. The collected values, a few derived flags and method
 * references to the model then go to ZnanjkoAppContent inside the script-mode provider, theme and
 * full-screen surface. User actions travel back into the model as calls and return as new state.
 */
package com.example

import androidx.compose.foundation.horizontalScroll
import com.example.klikercic.KlikercicTaskType
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import com.example.klikercic.FullscreenStorybook
import com.example.klikercic.KlikercicStoryScene
import com.example.klikercic.StoryInteractiveElement
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.components.CoinCounterPill
import com.example.ui.components.GradeSelectorChip
import com.example.ui.components.MarbleCounterPill
import com.example.ui.components.MusicMuteToggleButton
import com.example.ui.components.RefreshDatabaseIconButton
import com.example.ui.components.ScriptToggleChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Box
import android.os.Bundle
import com.example.data.local.SectionKind
import com.example.ui.viewmodel.RemedialStep
import androidx.compose.runtime.remember
import com.example.chess.ChessPosition
import com.example.ui.components.ChessBoardView
import com.example.data.local.AvatarOption
import com.example.klikercic.DressUpItem
import com.example.klikercic.KlikercicCatalog
import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicTab
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import com.example.mojbroj.MojBrojHintTier
import com.example.mojbroj.MojBrojToken
import com.example.ui.components.InsufficientCoinsPrompt
import com.example.util.ScriptMode
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.chess.ChessBotProfile
import com.example.chess.ChessHintTier
import com.example.chess.Square
import com.example.data.local.FlashcardEntity
import com.example.data.local.QuestionType
import com.example.ui.screens.ChessPlayTab
import com.example.ui.screens.TopicSelectionScreen
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.data.local.AppModule
import com.example.data.local.LessonTopicEntity
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.PlatformHub
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.UserProfileEntity
import com.example.klikercic.KlikercicAgeGroup
import com.example.ui.viewmodel.AppUpdateUiState
import com.example.ui.components.AppUpdateModal
import com.example.ui.components.InsufficientCoinsModal
import com.example.ui.screens.WeakTopicAlertCard
import com.example.ui.screens.playLessonDemo
import com.example.ui.components.BoardArrow
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.draw.scale
import com.example.klikercic.animatePianoKeyPulse
import com.example.ui.viewmodel.AsocijacijeUiState
import com.example.ui.viewmodel.AudioSettingsUiState
import com.example.ui.viewmodel.ChessGameUiState
import com.example.ui.viewmodel.KlikercicUiState
import com.example.ui.viewmodel.MojBrojUiState
import com.example.ui.viewmodel.ParentReportUiState
import com.example.ui.viewmodel.QuizSessionState
import com.example.ui.viewmodel.RemedialPlanState
import com.example.util.tr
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
private const val ROUTE_KLIKERCIC = "klikercic"

/** What the Klikercic screens can ask of the view model. */
private class KlikercicActions(
    val onSelectAgeGroup: (KlikercicAgeGroup) -> Unit,
    val onSelectTab: (KlikercicTab) -> Unit,
    val onOpenStory: (KlikercicStoryLesson) -> Unit,
    val onTaskSolved: (String) -> Unit,
    val onNextTask: () -> Unit,
    val onSelectTaskType: (String) -> Unit,
    val onBuyStickerPack: () -> Unit,
    val onDismissPack: () -> Unit,
    val onDressUp: (DressUpItem) -> Unit,
    val onPianoNote: (Double) -> Unit,
    val onSpeak: (String?, String) -> Unit,
)

// Root composable: collects the app's state, ties the view model to the lifecycle and
// provides the script mode before it lays out the themed content.
@OptIn(ExperimentalMaterial3Api::class)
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
    val selectedGradeHolder = model.selectedGrade.collectAsStateWithLifecycle()
    val selectedGrade by selectedGradeHolder
    val selectedSubject by model.selectedSubject.collectAsStateWithLifecycle()
    val activeTopicId by model.activeTopicId.collectAsStateWithLifecycle()
    val quizSession by model.quizSession.collectAsStateWithLifecycle()
    val remedialPlan by model.remedialPlan.collectAsStateWithLifecycle()
    val isSyncingSupabaseHolder = model.isSyncingSupabase.collectAsStateWithLifecycle()
    val isSyncingSupabase by isSyncingSupabaseHolder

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
    val activeHubHolder = model.activeHub.collectAsStateWithLifecycle()
    val activeHub by activeHubHolder
    val klikercicStateHolder = model.klikercicState.collectAsStateWithLifecycle()
    val klikercicState by klikercicStateHolder
    val audioSettingsHolder = model.audioSettings.collectAsStateWithLifecycle()
    val audioSettings by audioSettingsHolder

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
                // Method references bind to this model instance. onOpenTopic opens the topic for
                // learning and ignores the title.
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
                    onSelectHub = model::selectPlatformHub,
                    selectedModule = selectedModule,
                    selectedGrade = selectedGrade,
                    selectedSubject = selectedSubject,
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
                    onOpenComprehensiveChess = model::loadChessAcademy,
                    onOpenMojBroj = model::openMojBroj,
                    onOpenAsocijacije = model::openAsocijacije,
                    onGenerateChessLesson = { _ -> model.loadChessAcademy() },
                    onOpenTopic = { topicId, topicTitle ->
                        model.selectModule(AppModule.LEARN)
                        model.openTopicForLearn(topicId)
                    },
                    onBackHome = { model.selectModule(AppModule.LEARN) },
                    onStartRemedialPath = model::openRemedialFromWeakTopic,
                    onSaveProfile = model::saveProfile,
                    onSyncSupabase = { model.refreshDatabaseFromSupabase() },
                    parentReport = parentReport,
                    onNavigateToParentAuth = onAction,
                    onAnswerQuestion = model::submitCurrentAnswer,
                    onUseHint = model::requestHint,
                    activeTopicId = activeTopicId,
                    quizSession = quizSession,

                    remedialPlan = remedialPlan,

                    chessLessons = chessLessons,
                    chessChallenges = chessChallenges,
                    chessChallengeIndex = chessChallengeIndex,
                    isLoadingChess = isLoadingChess,
                    chessGame = chessGame,
                    onExecuteChessChallengeStep = model::submitChessChallengeResult,
                    onNavigateBack = { model.selectModule(AppModule.LEARN) },
                    onMojBrojInputAction = model::submitMojBrojExpression,
                    onAsocijacijeAction = model::submitAsocijacijaGuess,
                    onAsocijacijeHintRequest = model::purchaseAsocijacijaFirstLetterHint,
                    onManualSync = { model.syncCurrentGradeIncremental(showFeedback = true, forceRefresh = true) },
                    ttsProvider = model::speakVoice,
                    onDismissInsufficientCoins = model::dismissInsufficientCoinsPrompt,
                    onJumpToTasksForCoins = model::prepareJumpToTasksForCoins,
                    allFlashcards = allFlashcards,
                    onSelectModule = model::selectModule,
                    onStartCompetition = { topic -> model.startQuizSession(topic, SectionKind.COMPETITION.key, isDoublePoints = true) },
                    onStartRemedialStep = { plan, step ->
                        model.startQuizSession(plan.topic, SectionKind.REMEDIAL.key, customQuestions = step.questions, modeTitle = step.titleCyrillic, remedialStepIndex = step.stepIndex)
                    },
                    onCompleteFlashcards = model::completeFlashcards,
                    onSelectGrade = SelectGrade(model),
                    onSelectSubject = SelectSubject(model),
                    onSelectSingleOption = SelectSingleOptionIndex(model),
                    onToggleMultipleOption = ToggleMultipleOptionIndex(model),
                    onUpdateTypedAnswer = UpdateTypedAnswer(model),
                    onNextQuestion = model::nextQuestion,
                    onSelectChessBot = model::selectChessBot,
                    onNewChessGame = { model.startNewChessGame() },
                    onChessSquareClick = model::onChessGameSquareClick,
                    onUndoChessMove = model::undoChessMove,
                    onRequestChessHint = model::requestChessGameHint,
                    onOpenChessChallenges = model::openChessChallengesTab,
                    onNextChessChallenge = model::nextChessChallenge,
                    onPrevChessChallenge = model::prevChessChallenge,
                    onPurchaseChallengeHint = model::purchaseChessChallengeHint,
                    onMojBrojTile = model::tapMojBrojNumberTile,
                    onMojBrojOperator = model::tapMojBrojOperator,
                    onMojBrojBackspace = model::backspaceMojBroj,
                    onMojBrojClear = model::clearMojBrojExpression,
                    onSetStudentGrade = model::setStudentGrade,
                    onDismissSyncFeedback = model::dismissSyncFeedback,
                    onMojBrojHint = model::purchaseMojBrojHint,
                    onNextMojBroj = model::nextMojBrojChallenge,
                    onRevealAsocijacijaTile = RevealAsocijacijaTile(model),
                    onSelectAsocijacijaTarget = SelectAsocijacijaGuessTarget(model),
                    onAsocijacijaInput = UpdateAsocijacijaGuessInput(model),
                    onNextAsocijacija = NextAsocijacija(model),
                    onToggleScriptMode = ToggleScriptMode(model),
                    onSetMusicEnabled = SetBackgroundMusicEnabled(model),
                    onSetMusicVolume = SetBackgroundMusicVolume(model),
                    onSetSoundEffects = SetSoundEffectsEnabled(model),
                    onCheckForUpdate = { model.checkForAppUpdate() },
                    onDismissUpdate = model::dismissUpdateModal,
                    insufficientCoinsPrompt = insufficientCoinsPrompt,
                    klikercicActions = KlikercicActions(
                        onSelectAgeGroup = model::selectKlikercicAgeGroup,
                        onSelectTab = model::selectKlikercicTab,
                        onOpenStory = { lesson -> model.openKlikercicStorybook(lesson) },
                        onTaskSolved = { taskId ->
                            model.recordKlikercicTaskSolved(taskId)
                            model.earnKlikercicMarbles(KlikercicCatalog.TASK_REWARD_MARBLES)
                            model.playSuccessSound()
                        },
                        onNextTask = model::nextKlikercicTask,
                        onSelectTaskType = model::selectKlikercicTaskType,
                        onBuyStickerPack = model::buyKlikercicStickerPack,
                        onDismissPack = model::dismissKlikercicOpenedPack,
                        onDressUp = model::buyOrToggleKlikercicDressUp,
                        onPianoNote = model::playPianoNote,
                        onSpeak = model::speakVoice,
                    ),
                    mojBrojState = mojBrojState,
                    asocijacijeState = asocijacijeState,
                    topBar = { route ->
                        TopAppBar(
                            title = { ZnanjkoAppRootTitleText(route, activeHubHolder) },
                            actions = {
                                // The counters and quick switches need a profile; before onboarding only the title shows.
                                if (profileValue != null) ZnanjkoAppRootTopBarActions(
                                    route, model, profileValue, activeHubHolder, klikercicStateHolder,
                                    selectedGradeHolder, isSyncingSupabaseHolder, audioSettingsHolder,
                                )
                            }
                        )
                    },
                )
                // Drawn after the content, so an open storybook covers the whole app.
                AnimatedVisibility(visible = klikercicState.activeStorybookLesson != null) {
                    StorybookOverlay(model, klikercicStateHolder)
                }
            }
        }
    }
}

/**
 * The screens under the root: the home screen with the hub choice, and from there each hub's
 * games. It keeps no state of its own; every value comes from the root and every action goes back
 * through a callback.
 */
@Composable
private fun ZnanjkoAppContent(
    profile: UserProfileEntity?,
    canEdit: Boolean,
    updateState: AppUpdateUiState,
    studentGrade: Int,
    activeHub: PlatformHub,
    klikercicState: KlikercicUiState,
    audioSettings: AudioSettingsUiState,
    isOnline: Boolean,
    isSyncing: Boolean,
    topics: List<LessonTopicEntity>,
    questions: List<QuizQuestionEntity>,
    attempts: List<QuizAttemptEntity>,
    syncFeedback: String?,
    localProgressMap: Map<String, LocalQuestionProgressEntity>,
    onNavigateToLogin: () -> Unit,
    onSelectHub: (PlatformHub) -> Unit,
    selectedModule: AppModule,
    selectedGrade: Int,
    selectedSubject: String,
    onGenerateTopicQuiz: (String) -> Unit,
    onOpenComprehensiveChess: () -> Unit,
    onOpenMojBroj: () -> Unit,
    onOpenAsocijacije: () -> Unit,
    onGenerateChessLesson: (String) -> Unit,
    onOpenTopic: (String, String) -> Unit,
    onBackHome: () -> Unit,
    onStartRemedialPath: (String) -> Unit,
    onSaveProfile: (String, String, Int, PlatformHub, KlikercicAgeGroup, Boolean) -> Unit,
    onSyncSupabase: () -> Unit,
    parentReport: ParentReportUiState,
    onNavigateToParentAuth: () -> Unit,
    onAnswerQuestion: () -> Unit,
    onUseHint: () -> Unit,
    activeTopicId: String?,
    quizSession: QuizSessionState?,
    remedialPlan: RemedialPlanState?,
    chessLessons: List<ChessLessonCard>,
    chessChallenges: List<ChessChallengeItem>,
    chessChallengeIndex: Int,
    isLoadingChess: Boolean,
    chessGame: ChessGameUiState,
    onExecuteChessChallengeStep: (ChessChallengeItem, Boolean, Boolean) -> Unit,
    onNavigateBack: () -> Unit,
    onMojBrojInputAction: () -> Unit,
    onAsocijacijeAction: () -> Unit,
    onAsocijacijeHintRequest: (AsocijacijaGuessTarget) -> Unit,
    onManualSync: () -> Unit,
    ttsProvider: (String?, String) -> Unit,
    onDismissInsufficientCoins: () -> Unit,
    onJumpToTasksForCoins: () -> Unit,
    mojBrojState: MojBrojUiState,
    asocijacijeState: AsocijacijeUiState,
    allFlashcards: List<FlashcardEntity>,
    onSelectModule: (AppModule) -> Unit,
    onStartCompetition: (LessonTopicEntity) -> Unit,
    onStartRemedialStep: (RemedialPlanState, RemedialStep) -> Unit,
    onCompleteFlashcards: (Int) -> Unit,
    onSelectGrade: (Int) -> Unit,
    onSelectSubject: (String) -> Unit,
    onSelectSingleOption: (Int) -> Unit,
    onToggleMultipleOption: (Int) -> Unit,
    onUpdateTypedAnswer: (String) -> Unit,
    onNextQuestion: () -> Unit,
    onSelectChessBot: (ChessBotProfile) -> Unit,
    onNewChessGame: () -> Unit,
    onChessSquareClick: (Square) -> Unit,
    onUndoChessMove: () -> Unit,
    onRequestChessHint: (ChessHintTier) -> Unit,
    onOpenChessChallenges: () -> Unit,
    onNextChessChallenge: () -> Unit,
    onPrevChessChallenge: () -> Unit,
    onPurchaseChallengeHint: (Int, ChessHintTier, () -> Unit) -> Unit,
    onMojBrojTile: (Int) -> Unit,
    onMojBrojOperator: (String) -> Unit,
    onMojBrojBackspace: () -> Unit,
    onMojBrojClear: () -> Unit,
    onSetStudentGrade: (Int) -> Unit,
    onDismissSyncFeedback: () -> Unit,
    onMojBrojHint: (MojBrojHintTier) -> Unit,
    onNextMojBroj: () -> Unit,
    onRevealAsocijacijaTile: (Int, Int) -> Unit,
    onSelectAsocijacijaTarget: (AsocijacijaGuessTarget?) -> Unit,
    onAsocijacijaInput: (String) -> Unit,
    onNextAsocijacija: () -> Unit,
    onToggleScriptMode: () -> Unit,
    onSetMusicEnabled: (Boolean) -> Unit,
    onSetMusicVolume: (Float) -> Unit,
    onSetSoundEffects: (Boolean) -> Unit,
    onCheckForUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
    insufficientCoinsPrompt: InsufficientCoinsPrompt?,
    klikercicActions: KlikercicActions,
    topBar: @Composable (String) -> Unit,
) {
    var route by rememberSaveable { mutableStateOf(ROUTE_HOME) }
    val goHome = { route = ROUTE_HOME; onBackHome() }
    val open = { next: String ->
        when (next) {
            ROUTE_CHESS_ACADEMY -> onOpenComprehensiveChess()
            ROUTE_MOJ_BROJ -> onOpenMojBroj()
            ROUTE_ASOCIJACIJE -> onOpenAsocijacije()
        }
        route = next
    }
    Scaffold(topBar = { topBar(route) }) { padding ->
        Box(Modifier.padding(padding)) {
            when (route) {
                ROUTE_SELECT_TOPIC -> TopicSelectionScreen(
                    module = selectedModule,
                    grade = selectedGrade,
                    selectedSubject = selectedSubject,
                    topics = topics,
                    allFlashcards = allFlashcards,
                    allQuestions = questions,
                    isLoading = isSyncing,
                    onBack = goHome,
                    onSelectGrade = onSelectGrade,
                    onSelectSubject = onSelectSubject,
                    onLaunchTopic = { topic, _, _ ->
                        when (selectedModule) {
                            AppModule.LEARN -> { onOpenTopic(topic.id, topic.title); route = ROUTE_LEARN }
                            AppModule.QUIZ -> { onGenerateTopicQuiz(topic.id); route = ROUTE_QUIZ }
                            AppModule.COMPETITION -> { onStartCompetition(topic); route = ROUTE_QUIZ }
                            AppModule.REMEDIAL -> { onStartRemedialPath(topic.id); route = ROUTE_REMEDIAL_PATH }
                        }
                    },
                    onRefreshDatabase = onManualSync
                )
                ROUTE_LEARN -> LearnContent(
                    cards = allFlashcards.filter { it.topicId == activeTopicId }.sortedBy { it.orderIndex },
                    onDone = { count -> onCompleteFlashcards(count); goHome() },
                    onBack = goHome
                )
                ROUTE_REMEDIAL_PATH -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = goHome) { Text(tr("← Назад")) }
                    remedialPlan?.let { plan ->
                        Text(tr("${plan.topic.title}: од оцене ${plan.currentGrade} до ${plan.targetGrade}"), style = MaterialTheme.typography.titleLarge)
                        plan.steps.forEach { step ->
                            Button(onClick = { onStartRemedialStep(plan, step); route = ROUTE_QUIZ }, modifier = Modifier.fillMaxWidth()) {
                                Text((if (step.isCompleted) "✅ " else "") + tr(step.titleCyrillic))
                            }
                        }
                    }
                }
                ROUTE_PARENT_REPORT -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = goHome) { Text(tr("← Назад")) }
                    Text(tr("📊 Извештај за родитеље"), style = MaterialTheme.typography.titleLarge)
                    Text(tr("Решено укупно: ${parentReport.totalSolvedAllTime} • ове недеље: ${parentReport.solvedThisWeek} • тачност ${parentReport.overallAccuracyPercent}%"))
                    parentReport.subjectStats.forEach { Text(tr("${it.subject}: ${it.correctAttempts}/${it.totalAttempts} (${it.accuracyPercent}%)")) }
                    Text(tr(parentReport.weeklyActivity.joinToString("  ") { it.dayLabelCyrillic + " ${it.count}" }))
                    // A weak game topic opens its game; any other topic opens the remedial path.
                    parentReport.weakTopics.forEach { weak ->
                        WeakTopicAlertCard(weak) { topicId ->
                            when {
                                topicId.startsWith("chess_") -> open(ROUTE_CHESS_ACADEMY)
                                topicId.startsWith("moj_broj_") -> open(ROUTE_MOJ_BROJ)
                                topicId.startsWith("asoc_") || topicId.startsWith("asocijacija_") -> open(ROUTE_ASOCIJACIJE)
                                else -> { onStartRemedialPath(topicId); route = ROUTE_REMEDIAL_PATH }
                            }
                        }
                    }
                }
                ROUTE_QUIZ -> QuizContent(quizSession, onSelectSingleOption, onToggleMultipleOption, onUpdateTypedAnswer, onUseHint, onAnswerQuestion, onNextQuestion, goHome)
                ROUTE_CHESS_ACADEMY -> Column(Modifier.fillMaxSize()) {
                    var tab by rememberSaveable { mutableStateOf(2) }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = goHome) { Text(tr("← Назад")) }
                        listOf("📘 Лекције", "🧩 Задаци", "♟️ Партија").forEachIndexed { i, label ->
                            ChoiceButton(i == tab, tr(label), { tab = i; if (i == 1) onOpenChessChallenges() })
                        }
                    }
                    if (tab == 0) ChessLessonsContent(chessLessons)
                    else if (tab == 1) ChessChallengeContent(chessChallenges.getOrNull(chessChallengeIndex), isLoadingChess, onExecuteChessChallengeStep, onPurchaseChallengeHint, onNextChessChallenge, onPrevChessChallenge)
                    else ChessPlayTab(
                        gameState = chessGame,
                        coins = profile?.coins ?: 0,
                        studentGrade = studentGrade,
                        onSelectBot = onSelectChessBot,
                        onNewGame = onNewChessGame,
                        onSquareClick = onChessSquareClick,
                        onUndoMove = onUndoChessMove,
                        onRequestHint = onRequestChessHint
                    )
                }
                ROUTE_KLIKERCIC -> KlikercicContent(klikercicState, klikercicActions, goHome)
                ROUTE_MOJ_BROJ -> MojBrojContent(mojBrojState, onMojBrojTile, onMojBrojOperator, onMojBrojBackspace, onMojBrojClear, onMojBrojHint, onMojBrojInputAction, onNextMojBroj, goHome)
                ROUTE_ASOCIJACIJE -> AsocijacijeContent(asocijacijeState, onRevealAsocijacijaTile, onSelectAsocijacijaTarget, onAsocijacijaInput, onAsocijacijeAction, onAsocijacijeHintRequest, onNextAsocijacija, goHome)
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    HomeContent(profile, studentGrade, activeHub, syncFeedback, onDismissSyncFeedback, onSelectHub, onSelectModule, open)
                    if (profile == null) OnboardingContent(studentGrade) { name, avatarId, grade ->
                        onSaveProfile(name, avatarId, grade, activeHub, klikercicState.selectedAgeGroup, true)
                    }
                    SettingsContent(profile, audioSettings, studentGrade, onSetStudentGrade, onToggleScriptMode, onSetMusicEnabled, onSetMusicVolume, onSetSoundEffects, onCheckForUpdate, updateState.statusMessage)
                }
            }
        }
    }
    // Both prompts show the child's avatar, the owl when none is stored.
    val avatarId = profile?.avatarId?.takeIf { it.isNotBlank() } ?: AvatarOption.OWL.id
    updateState.availableUpdate?.let { update ->
        AppUpdateModal(update, avatarId, onDismissUpdate)
    }
    insufficientCoinsPrompt?.let { prompt ->
        InsufficientCoinsModal(
            prompt = prompt,
            avatarId = avatarId,
            currentBalance = profile?.coins ?: prompt.currentCoins,
            onJumpToTasks = { onJumpToTasksForCoins(); route = ROUTE_SELECT_TOPIC },
            onDismiss = onDismissInsufficientCoins
        )
    }
}

/** Music, volume, sound effects, the script and the update check. */
@Composable
private fun SettingsContent(
    profile: UserProfileEntity?,
    audio: AudioSettingsUiState,
    studentGrade: Int,
    onSetStudentGrade: (Int) -> Unit,
    onToggleScriptMode: () -> Unit,
    onSetMusicEnabled: (Boolean) -> Unit,
    onSetMusicVolume: (Float) -> Unit,
    onSetSoundEffects: (Boolean) -> Unit,
    onCheckForUpdate: () -> Unit,
    updateStatus: String?,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("🎵 Музика"), Modifier.weight(1f))
            Switch(checked = audio.musicEnabled, onCheckedChange = onSetMusicEnabled)
        }
        Slider(value = audio.musicVolume, onValueChange = onSetMusicVolume)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("🔔 Звучни ефекти"), Modifier.weight(1f))
            Switch(checked = audio.soundEffectsEnabled, onCheckedChange = onSetSoundEffects)
        }
        if (profile != null) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("🎓 Мој разред"), Modifier.padding(end = 4.dp))
            (1..8).forEach { g -> ChoiceButton(g == studentGrade, "$g", { onSetStudentGrade(g) }) }
        }
        OutlinedButton(onClick = onToggleScriptMode, modifier = Modifier.fillMaxWidth()) {
            Text(if (profile?.scriptMode == ScriptMode.LATIN.name) "Ћирилица" else "Latinica")
        }
        OutlinedButton(onClick = onCheckForUpdate, modifier = Modifier.fillMaxWidth()) { Text(tr("Провери ажурирање")) }
        updateStatus?.let { Text(tr(it)) }
    }
}

/** Moj broj: reach the target from the offered numbers with + − × ÷ and brackets. */
@Composable
private fun MojBrojContent(
    state: MojBrojUiState,
    onTile: (Int) -> Unit,
    onOperator: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onHint: (MojBrojHintTier) -> Unit,
    onSubmit: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
) {
    val challenge = state.currentChallenge
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack) { Text(tr("← Назад")) }
        Text(tr("🎯 Тражени број: ${challenge.targetNumber}"), style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            challenge.availableNumbers.forEachIndexed { index, number ->
                Button(onClick = { onTile(index) }, enabled = !state.isSubmitted && index !in state.usedTileIndices) { Text("$number") }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("+", "-", "*", "/", "(", ")").forEach { op -> OutlinedButton(onClick = { onOperator(op) }, enabled = !state.isSubmitted) { Text(op) } }
        }
        Text(state.tokens.joinToString(" ") { if (it is MojBrojToken.NumberTile) "${it.value}" else (it as MojBrojToken.Operator).symbol } + (state.liveResult?.let { " = $it" } ?: ""))
        state.liveMessage?.let { Text(tr(it)) }
        if (state.firstStepHintUnlocked) Text(tr("💡 " + challenge.firstStepHint))
        if (state.fullSolutionUnlocked) Text(tr("✅ " + challenge.exactExpression))
        if (!state.isSubmitted) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = onBackspace) { Text("⌫") }
                OutlinedButton(onClick = onClear) { Text("C") }
                OutlinedButton(onClick = { onHint(MojBrojHintTier.FIRST_STEP) }) { Text(tr("💡 Први корак")) }
                OutlinedButton(onClick = { onHint(MojBrojHintTier.FULL_SOLUTION) }) { Text(tr("Решење")) }
            }
            Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) { Text(tr("Провери")) }
        } else {
            Text(tr("Твој број ${state.submittedValue} • удаљеност ${state.submittedDistance} • +${state.earnedCoins} 🪙"))
            Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text(tr("Нови број")) }
        }
    }
}

/** Asocijacije: open the tiles of four columns, guess each column and then the final answer. */
@Composable
private fun AsocijacijeContent(
    state: AsocijacijeUiState,
    onReveal: (Int, Int) -> Unit,
    onSelectTarget: (AsocijacijaGuessTarget?) -> Unit,
    onInput: (String) -> Unit,
    onSubmit: () -> Unit,
    onHint: (AsocijacijaGuessTarget) -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
) {
    val puzzle = state.currentPuzzle
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text(tr("← Назад")) }
        Text(tr(puzzle.titleCyrillic), style = MaterialTheme.typography.titleLarge)
        puzzle.columns.forEachIndexed { col, column ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                column.terms.forEachIndexed { row, term ->
                    val open = (col to row) in state.openedCells || state.isFinalSolved
                    OutlinedButton(onClick = { onReveal(col, row) }, modifier = Modifier.weight(1f)) { Text(if (open) tr(term) else "${column.labelCyrillic}${row + 1}") }
                }
            }
            val solved = col in state.solvedColumns || state.isFinalSolved
            TextButton(onClick = { onSelectTarget(AsocijacijaGuessTarget.Column(col)) }, enabled = !solved) {
                Text(if (solved) tr(column.solution) else tr("Колона ${column.labelCyrillic} ?"))
            }
        }
        TextButton(onClick = { onSelectTarget(AsocijacijaGuessTarget.FinalSolution) }, enabled = !state.isFinalSolved) {
            Text(if (state.isFinalSolved) tr(puzzle.finalSolution) else tr("Коначно решење ?"))
        }
        state.activeGuessTarget?.let { target ->
            OutlinedTextField(value = state.guessInput, onValueChange = onInput, label = { Text(tr("Твој одговор")) }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = onSubmit) { Text(tr("Погоди")) }
                OutlinedButton(onClick = { onHint(target) }) { Text(tr("💡 Прво слово")) }
            }
        }
        state.feedbackMessage?.let { Text(tr(it)) }
        if (state.isFinalSolved) {
            Text(tr("+${state.totalEarnedCoinsThisRound} 🪙 • +${state.totalEarnedXpThisRound} XP"))
            Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text(tr("Следећа асоцијација")) }
        }
    }
}

/** A button that is filled while its choice is the selected one and outlined otherwise. */
@Composable
private fun ChoiceButton(selected: Boolean, text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    if (selected) Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
    else OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}

/** The home screen: greeting, grade, the hub choice and the active hub's games. */
@Composable
private fun HomeContent(
    profile: UserProfileEntity?,
    studentGrade: Int,
    activeHub: PlatformHub,
    syncFeedback: String?,
    onDismissSyncFeedback: () -> Unit,
    onSelectHub: (PlatformHub) -> Unit,
    onSelectModule: (AppModule) -> Unit,
    onOpen: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(tr(profile?.let { "Здраво, ${it.name}! 🪙 ${it.coins}" } ?: "Добро дошао!"))
        Text(tr("$studentGrade. разред"))
        PlatformHub.entries.forEach { hub ->
            ChoiceButton(hub == activeHub, tr("${hub.emoji} ${hub.labelCyrillic}"), { onSelectHub(hub) }, Modifier.fillMaxWidth())
        }
        when (activeHub) {
            PlatformHub.SCHOOL -> AppModule.entries.forEach { module ->
                Button(onClick = { onSelectModule(module); onOpen(ROUTE_SELECT_TOPIC) }, modifier = Modifier.fillMaxWidth()) { Text(tr(module.titleCyrillic)) }
            }
            PlatformHub.SHARPEN_MIND -> {
                Button(onClick = { onOpen(ROUTE_CHESS_ACADEMY) }, modifier = Modifier.fillMaxWidth()) { Text(tr("♟️ Шах")) }
                Button(onClick = { onOpen(ROUTE_MOJ_BROJ) }, modifier = Modifier.fillMaxWidth()) { Text(tr("🔢 Мој број")) }
                Button(onClick = { onOpen(ROUTE_ASOCIJACIJE) }, modifier = Modifier.fillMaxWidth()) { Text(tr("🧩 Асоцијације")) }
            }
            PlatformHub.KLIKERCIC -> Button(onClick = { onOpen(ROUTE_KLIKERCIC) }, modifier = Modifier.fillMaxWidth()) { Text(tr("🎈 Играј са Кликерчићем")) }
            else -> Unit
        }
        OutlinedButton(onClick = { onOpen(ROUTE_PARENT_REPORT) }, modifier = Modifier.fillMaxWidth()) { Text(tr("📊 Извештај за родитеље")) }
        syncFeedback?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr(it), Modifier.weight(1f))
                TextButton(onClick = onDismissSyncFeedback) { Text("✕") }
            }
        }
    }
}

/** One question at a time: its options or answer field, a hint, grading and the final results. */
@Composable
private fun QuizContent(
    session: QuizSessionState?,
    onSelectSingleOption: (Int) -> Unit,
    onToggleMultipleOption: (Int) -> Unit,
    onUpdateTypedAnswer: (String) -> Unit,
    onUseHint: () -> Unit,
    onSubmit: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = onBack) { Text(tr("← Назад")) }
        val question = session?.currentQuestion
        if (session == null || session.isFinished || question == null) {
            Text(tr("Резултат: ${session?.totalCorrect ?: 0} / ${session?.questions?.size ?: 0} тачно"), style = MaterialTheme.typography.headlineSmall)
            Text(tr("+${session?.totalXpEarned ?: 0} XP • +${session?.totalCoinsEarned ?: 0} 🪙"))
            return@Column
        }
        Text(tr(session.modeTitle) + " • ${session.currentIndex + 1}/${session.questions.size}")
        Text(tr(question.prompt), style = MaterialTheme.typography.titleLarge)
        when (QuestionType.fromKey(question.type)) {
            QuestionType.TEXT_INPUT -> OutlinedTextField(
                value = session.typedAnswer,
                onValueChange = onUpdateTypedAnswer,
                enabled = !session.isSubmitted,
                label = { Text(tr("Твој одговор")) },
                modifier = Modifier.fillMaxWidth()
            )
            else -> question.parsedOptions().forEachIndexed { index, option ->
                val chosen = index == session.selectedSingleIndex || index in session.selectedMultipleIndices
                val pick = { if (QuestionType.fromKey(question.type) == QuestionType.SINGLE_CHOICE) onSelectSingleOption(index) else onToggleMultipleOption(index) }
                ChoiceButton(chosen, tr(option), pick, Modifier.fillMaxWidth(), enabled = !session.isSubmitted)
            }
        }
        if (session.hintRevealed) Text(tr("💡 " + question.hint))
        session.hintMessage?.let { Text(tr(it)) }
        if (!session.isSubmitted) {
            OutlinedButton(onClick = onUseHint, enabled = !session.hintRevealed) { Text(tr("💡 Помоћ • 10 🪙")) }
            Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) { Text(tr("Провери")) }
        } else {
            Text(tr(if (session.isCurrentCorrect) "✅ Тачно! +${session.lastEarnedCoins} 🪙" else "❌ Нетачно. " + question.explanation))
            Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text(tr("Даље")) }
        }
    }
}

/** The app's single activity: the view model builds the database and repository it works on. */
class MainActivity : ComponentActivity() {
    private val model: ZnanjkoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ZnanjkoAppRoot(model, onAction = {}) }
    }
}

/** The Klikercic hub for the youngest: stories, picture tasks, the sticker album, dress-up and the piano. */
@Composable
private fun KlikercicContent(state: KlikercicUiState, actions: KlikercicActions, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text(tr("← Назад")) }
        Text(tr("🔮 ${state.marbles} кликера"), style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            KlikercicAgeGroup.entries.forEach { group ->
                ChoiceButton(group == state.selectedAgeGroup, tr(group.shortLabelCyrillic), { actions.onSelectAgeGroup(group) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            KlikercicTab.entries.forEach { tab ->
                ChoiceButton(tab == state.selectedTab, tab.emoji, { actions.onSelectTab(tab) })
            }
        }
        Text(tr(state.selectedTab.labelCyrillic), style = MaterialTheme.typography.titleMedium)
        when (state.selectedTab) {
            KlikercicTab.STORIES -> state.orderedLessons.forEach { lesson ->
                Button(onClick = { actions.onOpenStory(lesson) }, modifier = Modifier.fillMaxWidth()) { Text("${lesson.heroEmoji} " + tr(lesson.titleCyrillic)) }
            }
            KlikercicTab.TASKS -> {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (listOf("all" to "🌈 Сви") + KlikercicTaskType.entries.map { it.key to it.badgeCyrillic }).forEach { (key, label) ->
                        ChoiceButton(key == state.selectedTaskTypeKey, tr(label), { actions.onSelectTaskType(key) })
                    }
                }
                state.orderedTasks.getOrNull(state.currentTaskIndex)?.let { task ->
                    Text(tr(task.promptCyrillic))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        task.options.forEachIndexed { index, tile ->
                            OutlinedButton(onClick = {
                                if (index == task.correctIndex) actions.onTaskSolved(task.id) else actions.onSpeak(tile.audioUrl, tile.speechCyrillic)
                            }) { Text("${tile.emoji} " + tr(tile.labelCyrillic)) }
                        }
                    }
                    Button(onClick = actions.onNextTask) { Text(tr("Следећи задатак")) }
                }
            }
            KlikercicTab.ALBUM -> {
                Text(tr("Сличице: ${state.collectedStickerIds.size} / ${KlikercicCatalog.allStickers.size}"))
                Button(onClick = actions.onBuyStickerPack, enabled = state.marbles >= KlikercicCatalog.STICKER_PACK_COST_MARBLES) {
                    Text(tr("Кесица сличица • ${KlikercicCatalog.STICKER_PACK_COST_MARBLES} 🔮"))
                }
                if (state.lastOpenedStickers.isNotEmpty()) {
                    Text(state.lastOpenedStickers.joinToString("  ") { it.emoji + " " + it.nameCyrillic })
                    OutlinedButton(onClick = actions.onDismissPack) { Text(tr("Залепи у албум")) }
                }
            }
            KlikercicTab.DRESS_UP -> KlikercicCatalog.dressUpItems.forEach { item ->
                val label = when (item.id) {
                    in state.equippedDressUpIds -> "✅"
                    in state.unlockedDressUpIds -> "👕"
                    else -> "${item.costMarbles} 🔮"
                }
                OutlinedButton(onClick = { actions.onDressUp(item) }, modifier = Modifier.fillMaxWidth()) { Text("${item.emoji} " + tr(item.nameCyrillic) + " • $label") }
            }
            KlikercicTab.PLAYROOM -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("До" to 261.63, "Ре" to 293.66, "Ми" to 329.63, "Фа" to 349.23, "Сол" to 392.0, "Ла" to 440.0, "Си" to 493.88).forEach { (note, hz) ->
                    val scale = remember { Animatable(1f) }
                    val scope = rememberCoroutineScope()
                    Button(onClick = { actions.onPianoNote(hz); scope.launch { animatePianoKeyPulse(scale) } }, modifier = Modifier.scale(scale.value)) { Text(tr(note)) }
                }
            }
        }
    }
}

/** First start: the child's name, avatar and grade; the hub chosen above comes with them. */
@Composable
private fun OnboardingContent(studentGrade: Int, onStart: (String, String, Int) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var avatar by rememberSaveable { mutableStateOf(AvatarOption.OWL) }
    var grade by rememberSaveable { mutableStateOf(studentGrade) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(tr("Како се зовеш?")) }, modifier = Modifier.fillMaxWidth())
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            AvatarOption.entries.forEach { option ->
                ChoiceButton(option == avatar, tr(option.labelCyrillic), { avatar = option })
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            (1..8).forEach { g ->
                ChoiceButton(g == grade, "$g", { grade = g })
            }
        }
        Button(onClick = { onStart(name, avatar.id, grade) }, enabled = name.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(tr("Почни")) }
    }
}

/** A topic's flashcards one by one; finishing them earns the learning reward. */
@Composable
private fun LearnContent(cards: List<FlashcardEntity>, onDone: (Int) -> Unit, onBack: () -> Unit) {
    var index by rememberSaveable { mutableStateOf(0) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack) { Text(tr("← Назад")) }
        val card = cards.getOrNull(index)
        if (card == null) {
            Text(tr("Ова лекција још нема картица."))
            return@Column
        }
        Text("${index + 1}/${cards.size} ${card.visualEmoji}")
        Text(tr(card.thesis), style = MaterialTheme.typography.titleLarge)
        if (card.imagineStory.isNotBlank()) Text(tr(card.imagineStory))
        Text(tr(card.explanation))
        if (card.example.isNotBlank()) Text(tr("Пример: " + card.example))
        if (card.commonTrap.isNotBlank()) Text(tr("⚠️ " + card.commonTrap))
        if (index + 1 < cards.size) Button(onClick = { index++ }, modifier = Modifier.fillMaxWidth()) { Text(tr("Даље")) }
        else Button(onClick = { onDone(cards.size) }, modifier = Modifier.fillMaxWidth()) { Text(tr("Научио сам!")) }
    }
}

/** The chess school's lessons: each card's story, rule, example and trap over its demo position. */
@Composable
private fun ChessLessonsContent(lessons: List<ChessLessonCard>) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        lessons.forEach { lesson ->
            Text(tr(lesson.titleCyrillic), style = MaterialTheme.typography.titleMedium)
            Text(tr(lesson.imagineStory))
            Text(tr(lesson.tekst))
            Text(tr("Пример: " + lesson.primerOpis))
            Text(tr("⚠️ " + lesson.zamkaTxt))
            ChessLessonDemo(lesson)
        }
    }
}

/** A lesson's board, with a button that plays its demo moves and arrows on it. */
@Composable
private fun ChessLessonDemo(lesson: ChessLessonCard) {
    val scope = rememberCoroutineScope()
    val isAnimating = remember(lesson.id) { mutableStateOf(false) }
    val completed = remember(lesson.id) { mutableStateOf(false) }
    val position = remember(lesson.id) { mutableStateOf(ChessPosition.fromFen(lesson.initialFen)) }
    val lastFrom = remember(lesson.id) { mutableStateOf<Square?>(null) }
    val lastTo = remember(lesson.id) { mutableStateOf<Square?>(null) }
    val arrows = remember(lesson.id) { mutableStateOf(emptyList<BoardArrow>()) }
    ChessBoardView(position = position.value, lastMoveFrom = lastFrom.value, lastMoveTo = lastTo.value, arrows = arrows.value, interactive = false)
    Button(
        onClick = { scope.launch { playLessonDemo(lesson, isAnimating, completed, position, lastFrom, lastTo, arrows) } },
        enabled = !isAnimating.value
    ) { Text(tr(if (completed.value) "🔁 Пусти пример поново" else "▶️ Пусти пример")) }
}

/** One puzzle: play the winning move on its board (or pick the right answer), with a paid hint. */
@Composable
private fun ChessChallengeContent(
    challenge: ChessChallengeItem?,
    isLoading: Boolean,
    onResult: (ChessChallengeItem, Boolean, Boolean) -> Unit,
    onPurchaseHint: (Int, ChessHintTier, () -> Unit) -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
) {
    if (challenge == null) {
        Text(tr(if (isLoading) "Учитавам задатке..." else "Нема задатака."), Modifier.padding(16.dp))
        return
    }
    var from by remember(challenge.id) { mutableStateOf<Square?>(null) }
    var solved by remember(challenge.id) { mutableStateOf<Boolean?>(null) }
    var hintShown by remember(challenge.id) { mutableStateOf(false) }
    val answer = { correct: Boolean -> solved = correct; onResult(challenge, correct, hintShown) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onPrev) { Text(tr("← Претходни задатак")) }
        Text(tr(challenge.titleCyrillic) + " • " + tr(challenge.categoryCyrillic), style = MaterialTheme.typography.titleMedium)
        Text(tr(challenge.promptCyrillic))
        if (challenge.choiceOptions.isNotEmpty()) {
            challenge.choiceOptions.forEach { option ->
                OutlinedButton(onClick = { answer(option in challenge.choiceCorrectAnswers) }, enabled = solved == null, modifier = Modifier.fillMaxWidth()) { Text(tr(option)) }
            }
        } else {
            ChessBoardView(
                position = ChessPosition.fromFen(challenge.fen),
                selected = from,
                interactive = solved == null,
                onSquareClick = { square ->
                    val start = from
                    if (start == null) from = square
                    else answer(start.toAlgebraic() + square.toAlgebraic() == challenge.solutionMovesUci.firstOrNull()?.take(4))
                }
            )
        }
        if (hintShown) Text(tr("💡 " + challenge.hintCyrillic))
        else OutlinedButton(onClick = { onPurchaseHint(challenge.difficulty, ChessHintTier.SMALL_PIECE) { hintShown = true } }) { Text(tr("💡 Помоћ")) }
        solved?.let { correct ->
            Text(tr(if (correct) "✅ " + challenge.explanationCyrillic else "❌ Није тачно. Пробај следећи задатак!"))
            Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text(tr("Следећи задатак")) }
        }
    }
}

// Top app bar title: the Klikercic name on the Klikercic home screen, the Znanjko name elsewhere.
@Composable
private fun ZnanjkoAppRootTitleText(
  route: String,
  platformHubState: State<PlatformHub>,
) {
  val titleStr: String
  // Both checks must hold: on any other route the KLIKERCIC hub still gets the Znanjko title.
  if (platformHubState.value == PlatformHub.KLIKERCIC && route ==
      ROUTE_HOME) {
    titleStr = tr("Кликерчић")
  } else {
    titleStr = tr("Знањко")
  }
  Text(
    text = titleStr,
    color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.ExtraBold,
    style = MaterialTheme.typography.titleLarge
  )
}

// Top app bar actions: counters, grade selector, script toggle, database refresh and music mute.
@Composable
private fun RowScope.ZnanjkoAppRootTopBarActions(
  route: String,
  viewModel: ZnanjkoViewModel,
  userProfileState: UserProfileEntity,
  platformHubState: State<PlatformHub>,
  klikercicState: State<KlikercicUiState>,
  selectedGradeState: State<Int>,
  isDbRefreshingState: State<Boolean>,
  audioSettingsState: State<AudioSettingsUiState>,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(2.dp), modifier =
      Modifier.padding(end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
    // On the Klikercic home screen the marble count replaces the grade chip and coin pill.
    if (platformHubState.value == PlatformHub.KLIKERCIC &&
        route == ROUTE_HOME) {
      MarbleCounterPill(klikercicState.value.marbles)
    } else {
      GradeSelectorChip(
        selectedGradeState.value,
        viewModel::selectGrade
      )
      CoinCounterPill(userProfileState.coins)
    }
    // The script chip and the music toggle below show on every route and hub.
    ScriptToggleChip(viewModel::toggleScriptMode)
    // This is the exact negation of the check above, so changing one condition means changing both
    // to keep the bar consistent.
    if (!(platformHubState.value == PlatformHub.KLIKERCIC &&
        route == ROUTE_HOME)) {
      RefreshDatabaseIconButton(isDbRefreshingState.value,
          {
        // The lambda passes true to the refresh call on every click.
        viewModel.refreshDatabaseFromSupabase(true)
      })
    }
    MusicMuteToggleButton(audioSettingsState.value.musicEnabled, viewModel::toggleBackgroundMusic)
  }
}

/**
 * Shows the active storybook lesson full-screen over the app and sends scene navigation, element
 * taps and narration requests back to the view model. The lesson and the current scene index come
 * from the shared UI state. Each navigation callback moves the index through the model, plays a
 * chime and then speaks the new scene's audio and narration. The callbacks are remembered with
 * keys, so they are rebuilt when the model, state, scene list, lesson or scene changes.
 */
@Composable
private fun AnimatedVisibilityScope.StorybookOverlay(model: ZnanjkoViewModel, state: State<KlikercicUiState>) {
    val lesson = state.value.activeStorybookLesson
    if (lesson != null) {
        // The back handler is registered only while a lesson is open, so back closes the storybook
        // instead of leaving the screen.
        BackHandler(onBack = remember(model) { { model.closeKlikercicStorybook() } })

        // A lesson without scenes is shown as a single scene built from the lesson itself
        val list = lesson.scenes.ifEmpty {
            listOf(
                KlikercicStoryScene(
                    id = "${lesson.id}_default",
                    titleCyrillic = lesson.titleCyrillic,
                    narrationCyrillic = lesson.subtitleCyrillic.ifBlank { lesson.titleCyrillic },
                    audioUrl = lesson.audioUrl,
                    imageUrl = lesson.imageUrl,
                    heroEmoji = lesson.heroEmoji
                )
            )
        }
        // An out-of-range index shows the first scene: with two scenes and index 3, scene 0 is
        // drawn, while the raw index 3 is still passed as activeSceneIndex.
        val scene = if (state.value.activeStorybookSceneIndex in list.indices) list[state.value.activeStorybookSceneIndex] else list.first()
        FullscreenStorybook(
            scene = scene,
            lessonScenesCount = list.size,
            activeSceneIndex = state.value.activeStorybookSceneIndex,
            onClose = remember(model) { model::closeKlikercicStorybook },
            onPrevScene = remember(state, model, list, lesson) {
                {
                    // The index is read from state at tap time, not at composition, so repeated
                    // taps step back one scene each.
                    val idx = state.value.activeStorybookSceneIndex - 1
                    // On the first scene idx is -1 and nothing happens, so backward navigation
                    // does not wrap.
                    if (idx >= 0) {
                        model.setKlikercicStorybookScene(idx)
                        model.playBellChime()
                        val nextScene = list[idx]
                        model.speakVoice(nextScene.audioUrl ?: lesson.audioUrl, nextScene.narrationCyrillic)
                    }
                }
            },
            onNextScene = remember(state, list, model, lesson) {
                {
                    // Wraps around to the first scene after the last one
                    val idx = (state.value.activeStorybookSceneIndex + 1) % list.size
                    // With three scenes, index 2 becomes (2 + 1) % 3 = 0.
                    model.setKlikercicStorybookScene(idx)
                    model.playBellChime()
                    val nextScene = list[idx]
                    // When a scene has no audio of its own, the lesson's audio is used.
                    model.speakVoice(nextScene.audioUrl ?: lesson.audioUrl, nextScene.narrationCyrillic)
                }
            },
            onInteractionTap = remember(model, scene) {
                { el: StoryInteractiveElement ->
                    model.playBellChime()
                    // Blank URLs count as missing. The element's audio wins over the scene's
                    // interaction audio.
                    val directAudio: String? = el.audioUrl?.takeIf { it.isNotBlank() }
                        ?: scene.interakcijaAudioUrl?.takeIf { it.isNotBlank() }
                    // When the element has its own audio that differs from the scene's, the
                    // element's speech is preferred. Otherwise the scene's answer is preferred,
                    // and the other text is the fallback when it is blank.
                    val speechText = if (!el.audioUrl.isNullOrBlank()) {
                        if (el.audioUrl != scene.interakcijaAudioUrl) el.speechCyrillic.ifBlank { scene.interactionAnswer }
                        else scene.interactionAnswer.ifBlank { el.speechCyrillic }
                    } else {
                        scene.interactionAnswer.ifBlank { el.speechCyrillic }
                    }
                    // directAudio can still be null here, when neither the element nor the scene
                    // has audio.
                    model.speakVoice(directAudio, speechText)
                }
            },
            onSpeakVoice = remember(model, lesson) { { audioUrl: String?, text: String ->
                model.speakVoice(audioUrl ?: lesson.audioUrl, text)
            } },
            narrationCyrillic = scene.narrationCyrillic
        )
    }
}

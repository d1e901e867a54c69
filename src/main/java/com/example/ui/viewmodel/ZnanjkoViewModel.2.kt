/*
 * Holds the app's shared screen state and exposes it as read-only StateFlows. Audio, grade and hub
 * settings are read from private preferences once, when the object is built, and they configure
 * the music, narrator and starting values. Repository flows are turned into StateFlows that are
 * kept alive for five seconds after the last collector leaves. Script mode and the parent report
 * are derived by combining flows. Private MutableStateFlows are exposed through asStateFlow, so
 * only this class can change them. On start, the init block seeds data, syncs the saved grade and
 * loads Klikercic in that order, and it watches the profile to latch profileLoaded.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.chess.PreloadedChessCurriculum
import com.example.data.local.AppModule
import com.example.data.local.FlashcardEntity
import com.example.data.local.LessonTopicEntity
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.PlatformHub
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.UserProfileEntity
import com.example.data.local.ZnanjkoDatabase
import com.example.data.repository.ZnanjkoRepository
import com.example.mojbroj.MojBrojEngine
import com.example.ui.components.InsufficientCoinsPrompt
import com.example.util.AudioNarrator
import com.example.util.BackgroundMusicManager
import com.example.util.BgmTrack
import com.example.util.ScriptMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {

    private var chessBotJob: Job? = null

    /**
     * Private key-value store that supplies every saved setting read below; the keys are read only
     * while properties are initialised.
     */
    private val prefs = application.getSharedPreferences("znanjko_local_storage", Context.MODE_PRIVATE)
    private val initialBgmEnabled = prefs.getBoolean("bgm_enabled", true)
    /**
     * A stored volume outside 0..1 is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0 before it
     * reaches the music manager.
     */
    private val initialBgmVolume = prefs.getFloat("bgm_volume", 0.25f).coerceIn(0f, 1f)
    private val initialSfxEnabled = prefs.getBoolean("sfx_enabled", true)

    private val backgroundMusicManager = BackgroundMusicManager(application, initialBgmEnabled, initialBgmVolume)
    /**
     * The narrator reports ducking through this callback, which lowers the background music while
     * narration plays; apply sets the saved sound-effects flag before the narrator is first used.
     */
    private val audioNarrator = AudioNarrator(application) { isDucking ->
        backgroundMusicManager.setDucked(isDucking)
    }.apply {
        setSoundEffectsEnabled(initialSfxEnabled)
    }

    private val repository = ZnanjkoRepository(ZnanjkoDatabase.getInstance(application).znanjkoDao())

    /**
     * Starts as null until the repository emits, so a null value here can mean either no profile
     * or not loaded yet; profileLoaded tells the two apart.
     */
    val profile: StateFlow<UserProfileEntity?> = repository.profileFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * The shown code only ever sets this to true, in the init collector, when a non-null profile
     * first arrives.
     */
    private val _profileLoaded = MutableStateFlow(false)
    val profileLoaded: StateFlow<Boolean> = _profileLoaded.asStateFlow()

    val topics: StateFlow<List<LessonTopicEntity>> = repository.topicsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allFlashcards: StateFlow<List<FlashcardEntity>> = repository.flashcardsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allQuestions: StateFlow<List<QuizQuestionEntity>> = repository.questionsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allAttempts: StateFlow<List<QuizAttemptEntity>> = repository.attemptsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Without a profile the local fallback is used; an unknown stored value falls back to Cyrillic
    private val _localScriptFallback = MutableStateFlow(ScriptMode.CYRILLIC)
    /**
     * Until the combine emits, collectors see CYRILLIC. The fallback flow matters only while the
     * profile is null.
     */
    val scriptMode: StateFlow<ScriptMode> = combine(profile, _localScriptFallback) { p, fallback ->
        if (p == null) fallback else try { ScriptMode.valueOf(p.scriptMode) } catch (e: Throwable) { ScriptMode.CYRILLIC }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ScriptMode.CYRILLIC)

    /**
     * The topics value is ignored, but combining with it makes the report rebuild whenever topics
     * change as well as attempts.
     */
    val parentReport: StateFlow<ParentReportUiState> = allAttempts.combine(topics) { attempts, _ ->
        buildParentReport(attempts)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ParentReportUiState())

    // UI State
    private val _selectedModule = MutableStateFlow(AppModule.LEARN)
    val selectedModule: StateFlow<AppModule> = _selectedModule.asStateFlow()

    /**
     * Defaults to grade 3 and clamps stored values to 1..8, so 12 becomes 8. It seeds both the
     * student grade and the selected grade, and the first Moj Broj challenge.
     */
    private val initialSavedGrade = prefs.getInt("student_grade", 3).coerceIn(1, 8)
    private val _studentGrade = MutableStateFlow(initialSavedGrade)
    val studentGrade: StateFlow<Int> = _studentGrade.asStateFlow()

    private val _selectedGrade = MutableStateFlow(initialSavedGrade)
    val selectedGrade: StateFlow<Int> = _selectedGrade.asStateFlow()

    private val _selectedSubject = MutableStateFlow("Математика")
    val selectedSubject: StateFlow<String> = _selectedSubject.asStateFlow()

    private val _activeTopicId = MutableStateFlow<String?>(null)
    val activeTopicId: StateFlow<String?> = _activeTopicId.asStateFlow()

    // Sync state
    private val _isSyncingSupabase = MutableStateFlow(false)
    val isSyncingSupabase: StateFlow<Boolean> = _isSyncingSupabase.asStateFlow()

    private val _syncFeedbackMessage = MutableStateFlow<String?>(null)
    val syncFeedbackMessage: StateFlow<String?> = _syncFeedbackMessage.asStateFlow()

    // Quiz session state
    private val _quizSession = MutableStateFlow<QuizSessionState?>(null)
    val quizSession: StateFlow<QuizSessionState?> = _quizSession.asStateFlow()

    private val _remedialPlan = MutableStateFlow<RemedialPlanState?>(null)
    val remedialPlan: StateFlow<RemedialPlanState?> = _remedialPlan.asStateFlow()

    /**
     * Lessons and challenges start from the preloaded curriculum, so they are not empty before any
     * remote load.
     */
    private val _chessLessons = MutableStateFlow(PreloadedChessCurriculum.defaultLessons())
    val chessLessons: StateFlow<List<ChessLessonCard>> = _chessLessons.asStateFlow()

    private val _chessChallenges = MutableStateFlow(PreloadedChessCurriculum.defaultChallenges())
    val chessChallenges: StateFlow<List<ChessChallengeItem>> = _chessChallenges.asStateFlow()

    private val _chessChallengeIndex = MutableStateFlow(0)
    /**
     * Index into chessChallenges; 0 selects the first preloaded challenge.
     */
    val chessChallengeIndex: StateFlow<Int> = _chessChallengeIndex.asStateFlow()

    private val _isLoadingChess = MutableStateFlow(false)
    val isLoadingChess: StateFlow<Boolean> = _isLoadingChess.asStateFlow()

    // Local question progress
    private val localProgressMap: StateFlow<Map<String, LocalQuestionProgressEntity>> = repository.localProgressFlow
        .map { list -> list.associateBy { it.questionId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Chess Mode state
    private val _chessGame = MutableStateFlow(loadInitialChessGameState())
    val chessGame: StateFlow<ChessGameUiState> = _chessGame.asStateFlow()

    // Insufficient coins prompt state
    private val _insufficientCoinsPrompt = MutableStateFlow<InsufficientCoinsPrompt?>(null)
    val insufficientCoinsPrompt: StateFlow<InsufficientCoinsPrompt?> = _insufficientCoinsPrompt.asStateFlow()

    // Moj Broj State
    private val _mojBrojState = MutableStateFlow(
        MojBrojUiState(
            challenge = MojBrojEngine.generateSolvableChallenge(initialSavedGrade)
        )
    )
    /**
     * The first challenge is generated during construction for the saved grade, which works only
     * because initialSavedGrade is declared above this property.
     */
    val mojBrojState: StateFlow<MojBrojUiState> = _mojBrojState.asStateFlow()

    // App update state
    private val _appUpdateState = MutableStateFlow(AppUpdateUiState())
    val appUpdateState: StateFlow<AppUpdateUiState> = _appUpdateState.asStateFlow()

    // Asocijacije State
    private val _asocijacijeState = MutableStateFlow(AsocijacijeUiState())
    val asocijacijeState: StateFlow<AsocijacijeUiState> = _asocijacijeState.asStateFlow()

    // Platform Hub state
    private val initialHub = try {
        // A missing value falls back to "SCHOOL", and an unknown stored name makes valueOf throw,
        // so the catch also yields SCHOOL.
        PlatformHub.valueOf(prefs.getString("active_platform_hub", "SCHOOL") ?: "SCHOOL")
    } catch (e: Throwable) {
        PlatformHub.SCHOOL
    }
    private val _activeHub = MutableStateFlow(initialHub)
    val activeHub: StateFlow<PlatformHub> = _activeHub.asStateFlow()

    // Klikercic state
    private val _klikercicState = MutableStateFlow(loadInitialKlikercicState())
    val klikercicState: StateFlow<KlikercicUiState> = _klikercicState.asStateFlow()

    // Audio settings state
    private val _audioSettings = MutableStateFlow(
        AudioSettingsUiState(
            bgmEnabled = initialBgmEnabled,
            bgmVolume = initialBgmVolume,
            sfxEnabled = initialSfxEnabled,
            currentBgmTrack = BgmTrack.forHub(initialHub)
        )
    )
    /**
     * Starts from the same preference values that configured the music manager and narrator, so
     * the settings UI matches the audio that is already playing; the track is chosen for the
     * starting hub.
     */
    val audioSettings: StateFlow<AudioSettingsUiState> = _audioSettings.asStateFlow()

    /**
     * Placed after every property, so all initialisers, including the hub and saved grade, have
     * run before this code uses them.
     */
    init {
        backgroundMusicManager.setHub(initialHub)
        // These three calls run one after another in one coroutine: the sync starts only after
        // seeding returns, and the Klikercic load starts only after the sync.
        viewModelScope.launch {
            repository.ensureSeeded()
            syncCurrentGradeIncremental(initialSavedGrade, showFeedback = false, forceRefresh = false)
            loadKlikercicFromSupabase(forceRefresh = false)
        }
        viewModelScope.launch {
            // This collector runs for the life of viewModelScope, so it needs its own launch; in
            // the same coroutine it would block the seeding steps.
            repository.profileFlow.collect { p ->
                if (p != null) {
                    _profileLoaded.value = true
                }
            }
        }
    }
}

/*
 * File-private string constants: one store name and thirteen entry keys for the hub choice, audio
 * settings, kliker progress, the saved chess game and the student grade.
 */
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
import android.content.SharedPreferences
import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicTask
import com.example.util.CURRENT_VERSION_CODE
import com.example.util.CURRENT_VERSION_NAME
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import com.example.klikercic.KlikercicTab
import com.example.util.ContentRotationKeys
import com.example.util.orderUnseenFirstRandom
import com.example.klikercic.KlikercicAgeGroup
import com.example.klikercic.DressUpItem
import com.example.klikercic.KlikercicCatalog
import kotlinx.coroutines.flow.Flow
import com.example.data.local.SectionKind
import kotlin.math.abs
import com.example.data.local.QuestionType
import com.example.util.SerbianScript
import com.example.chess.ChessBotProfile
import com.example.chess.ChessPosition
import com.example.chess.GameOutcome
import com.example.chess.PieceColor
import com.example.chess.PieceType
import com.example.chess.Square
import kotlinx.coroutines.withContext
import com.example.chess.ChessHintPricing
import com.example.chess.ChessHintTier
import com.example.chess.ChessMove
import com.example.chess.ChessAiEngine
import java.util.Locale
import kotlin.math.max
import com.example.mojbroj.MojBrojToken
import com.example.mojbroj.MojBrojEvalResult
import com.example.mojbroj.MojBrojHintPricing
import com.example.mojbroj.MojBrojHintTier
import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.asocijacije.AsocijacijeEngine
import com.example.asocijacije.AsocijacijaPricing
import java.util.Calendar

private const val KEY_ACTIVE_HUB = "active_platform_hub"
private const val KEY_BGM_ENABLED = "bgm_enabled"
private const val KEY_BGM_VOLUME = "bgm_volume"
private const val KEY_KLIKER_AGE_GROUP = "kliker_age_group"
private const val KEY_KLIKER_EQUIPPED_DRESS = "kliker_equipped_dress"
private const val KEY_KLIKER_MARBLES = "kliker_marbles"
private const val KEY_KLIKER_STICKERS = "kliker_stickers"
private const val KEY_KLIKER_UNLOCKED_DRESS = "kliker_unlocked_dress"
/**
 * Flag key that records whether the welcome bonus was granted.
 */
private const val KEY_KLIKER_WELCOME_BONUS = "kliker_welcome_bonus_granted"
private const val KEY_SAVED_CHESS_BOT_ID = "saved_chess_bot_id"
/**
 * The position is stored as a string separately from the bot id under 132's key.
 */
private const val KEY_SAVED_CHESS_FEN = "saved_chess_game_fen"
private const val KEY_SFX_ENABLED = "sfx_enabled"
private const val KEY_STUDENT_GRADE = "student_grade"
/**
 * Changing any value here makes previously saved entries unreachable under the new name.
 */
private const val PREFS_NAME = "znanjko_local_storage"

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
    internal val _profileLoaded = MutableStateFlow(false)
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
    val localProgressMap: StateFlow<Map<String, LocalQuestionProgressEntity>> = repository.localProgressFlow
        .map { list -> list.associateBy { it.questionKey } }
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
            currentChallenge = MojBrojEngine.generateSolvableChallenge(initialSavedGrade)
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
            musicEnabled = initialBgmEnabled,
            musicVolume = initialBgmVolume,
            soundEffectsEnabled = initialSfxEnabled,
            activeTrack = BgmTrack.forHub(initialHub)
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



    /**
     * Keys are stored as "last_opened_" plus the category, so "chess" uses "last_opened_chess".
     * Null is returned when nothing has been saved yet, and the write uses apply, which does not
     * block the caller.
     */
    private fun getLastOpenedKey(category: String): String? = prefs.getString("last_opened_${category}", null)
    private fun saveLastOpenedKey(category: String, key: String) = prefs.edit().putString("last_opened_${category}", key).apply()

    /**
     * Reads a single snapshot of localProgressMap and returns a new map, so later changes to the
     * flow do not affect it. Negative seen counts are clamped to zero. When a key is written
     * twice, the larger count wins.
     */
    private fun currentSeenCountMap(): Map<String, Int> {
        val raw = localProgressMap.value
        val map = HashMap<String, Int>(raw.size + 8)
        raw.forEach { (questionKey, progress) ->
            val seenCount = progress.seenCount.coerceAtLeast(0)
            map[questionKey] = maxOf(map[questionKey] ?: 0, seenCount)

            // Mirror the count under the alias key as well.
            if (questionKey.startsWith("asocijacija_")) {
                // For example, "asocijacija_12" with seenCount 3 produces both "asocijacija_12" →
                // 3 and "asoc_12" → 3. Likewise "kliker_task_7" also fills "klikercic_task_7".
                val legacyKey = "asoc_${questionKey.removePrefix("asocijacija_")}"
                map[legacyKey] = maxOf(map[legacyKey] ?: 0, seenCount)
            } else if (questionKey.startsWith("kliker_task_")) {
                val legacyKey = "klikercic_task_${questionKey.removePrefix("kliker_task_")}"
                map[legacyKey] = maxOf(map[legacyKey] ?: 0, seenCount)
            }
        }
        return map
    }

    /**
     * The preference is written at once, before the repository call. The repository call runs in
     * viewModelScope, so the caller does not wait for it, and it is cancelled if the view model is
     * cleared first.
     */
    private fun markItemOpened(questionKey: String, category: String, quizQuestionId: Long? = null) {
        saveLastOpenedKey(category, questionKey)
        viewModelScope.launch {
            repository.recordItemOpened(questionKey = questionKey, quizQuestionId = quizQuestionId)
        }
    }

    /**
     * Unlike markItemOpened, this waits for the repository call, so a coroutine can run later
     * steps after the open is stored.
     */
    private suspend fun markItemOpenedSuspend(questionKey: String, category: String, quizQuestionId: Long? = null) {
        saveLastOpenedKey(category, questionKey)
        repository.recordItemOpened(questionKey = questionKey, quizQuestionId = quizQuestionId)
    }


    /**
     * Releases narration and music when the view model is cleared, after super.onCleared.
     */
    override fun onCleared() {
        super.onCleared()
        audioNarrator.release()
        backgroundMusicManager.release()
    }

    fun checkForAppUpdate(isManual: Boolean = true) {
        // Stops a second check from starting while one is running. The isChecking flag is set
        // inside the coroutine, so two calls made back to back can both get past this check.
        if (_appUpdateState.value.isChecking) return

        viewModelScope.launch {
            // Automatic checks (isManual false) set no status text, so they stay silent in the UI
            // unless an update is found.
            _appUpdateState.value = _appUpdateState.value.copy(
                isChecking = true,
                statusMessage = if (isManual) "Проверавам да ли постоји нова верзија..." else null
            )

            // An update is offered only when the remote versionCode is strictly greater. With a
            // current code of 5, a remote 6 sets availableUpdate; a remote 5, or no result, clears
            // it and, for a manual check, shows the up-to-date message. On failure, copy keeps any
            // update that was already shown and only stops the check and sets the message.
            repository.fetchLatestAppVersion()
                .onSuccess { latest ->
                if (latest != null && latest.versionCode > CURRENT_VERSION_CODE) {
                    _appUpdateState.value = AppUpdateUiState(
                        availableUpdate = latest,
                        isChecking = false,
                        statusMessage = null
                    )
                } else {
                    _appUpdateState.value = AppUpdateUiState(
                        availableUpdate = null,
                        isChecking = false,
                        statusMessage = if (isManual) {
                            "Користиш најновију верзију апликације ($CURRENT_VERSION_NAME) ✅"
                        } else null
                    )
                }
            }.onFailure { e ->
                _appUpdateState.value = _appUpdateState.value.copy(
                    isChecking = false,
                    statusMessage = if (isManual) e.localizedMessage ?: "Није успела провера ажурирања. Провери интернет везу." else null
                )
            }
        }
    }

    /**
     * Does nothing when no update is shown. It also does nothing when the update is marked
     * forceUpdate, so a forced update stays on screen.
     */
    fun dismissUpdateModal() {
        val current = _appUpdateState.value.availableUpdate ?: return
        if (current.forceUpdate) return
        _appUpdateState.value = _appUpdateState.value.copy(availableUpdate = null)
    }

    /**
     * The list starts with the two shared effect URLs, then walks each lesson, its scenes and
     * their elements, then each task, its option tiles and its pairs. Null or blank URLs are
     * skipped. Duplicates are kept, so the same URL may appear more than once.
     */
    private fun collectKlikercicAudioUrls(
        storyLessons: List<KlikercicStoryLesson>,
        tasks: List<KlikercicTask>
    ): List<String> {
        val urls = mutableListOf<String>()

        // Shared sound effects.
        urls += "https://media.example/znanjko/audio/klikercic/ops.mp3"
        urls += "https://media.example/znanjko/audio/klikercic/bravo.mp3"

        storyLessons.forEach { lesson ->
            lesson.audioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
            lesson.scenes.forEach { scene ->
                scene.audioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
                scene.interakcijaAudioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
                scene.elements.forEach { element ->
                    element.audioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
                }
            }
        }

        tasks.forEach { task ->
            task.audioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
            task.celebrationAudioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
            task.options.forEach { tile -> tile.audioUrl?.takeIf { it.isNotBlank() }?.let { urls += it } }
            task.pairs.forEach { pair ->
                pair.leftAudioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
                pair.rightAudioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
            }
        }

        return urls
    }

    /**
     * Lesson URLs come first, then each challenge's own and celebration URLs. Null or blank URLs
     * are skipped and duplicates are kept.
     */
    private fun collectChessAudioUrls(
        lessons: List<ChessLessonCard>,
        challenges: List<ChessChallengeItem>
    ): List<String> {
        val urls = mutableListOf<String>()
        lessons.forEach { lesson ->
            lesson.audioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
        }
        challenges.forEach { challenge ->
            challenge.audioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
            challenge.celebrationAudioUrl?.takeIf { it.isNotBlank() }?.let { urls += it }
        }
        return urls
    }



    /**
     * Trims each URL, drops blank ones and removes duplicates, keeping first-seen order. For
     * example, [" a", "a", ""] becomes ["a"]. An empty result returns without launching a
     * coroutine.
     */
    private fun prefetchAudioUrlsInBackground(urls: Collection<String>, showFeedbackIfDownloaded: Boolean) {
        val cleanUrls = urls.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        if (cleanUrls.isEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            val downloaded = audioNarrator.prefetchAudioUrls(cleanUrls)
            if (showFeedbackIfDownloaded && downloaded > 0) {
                val msg = "Освежено! Преузето нових гласова: $downloaded"
                _syncFeedbackMessage.value = msg
                // The message is cleared only if it is still the same one, so a newer message set
                // during the 3.5 s wait is not wiped.
                delay(3500)
                if (_syncFeedbackMessage.value == msg) _syncFeedbackMessage.value = null
            }
        }
    }

    // 🔥 Incremental Supabase synchronizer (supports manual force refresh override)
    fun syncCurrentGradeIncremental(
        grade: Int = _studentGrade.value,
        showFeedback: Boolean = false,
        forceRefresh: Boolean = false
    ) {
        // Calls made while a sync is marked as running return at once without queueing.
        if (_isSyncingSupabase.value) return

        viewModelScope.launch {
            try {
                // The flag is set inside try so the finally block resets it whether the repository
                // call succeeds, throws or is cancelled.
                _isSyncingSupabase.value = true
                if (showFeedback) {
                    _syncFeedbackMessage.value = "Проверавам нове задатке за $grade. разред..."
                }

                val result = repository.syncGradeIncremental(grade, forceRefresh)

                // Prefetch all new and already cached audio URLs in the background
                if (result.isConfigured && result.errorMessage == null) {
                    val allUrlsToDownload = mutableListOf<String>()
                    allUrlsToDownload.addAll(result.fetchedAudioUrls)
                    
                    // Also collect all existing question audio URLs
                    val questionAudioUrls = repository.getAllQuestionAudioUrls()
                    allUrlsToDownload.addAll(questionAudioUrls)
                    
                    // Add Klikerčić story narration audio URLs
                    val currentKlikercic = _klikercicState.value
                    val klikercicUrls = collectKlikercicAudioUrls(currentKlikercic.lessons, currentKlikercic.tasks)
                    allUrlsToDownload.addAll(klikercicUrls)
                    
                    // Add chess lesson and challenge audio URLs
                    val chessUrls = collectChessAudioUrls(_chessLessons.value, _chessChallenges.value)
                    allUrlsToDownload.addAll(chessUrls)

                    // Prefetching runs in its own coroutine, so this sync does not wait for
                    // downloads. It may clear its busy flag before they finish.
                    prefetchAudioUrlsInBackground(allUrlsToDownload, showFeedback)
                }

                if (showFeedback) {
                    // If the result is unconfigured and has no error message, msg is null and any
                    // existing feedback is cleared right away.
                    val msg = if (!result.isConfigured || result.errorMessage != null) {
                        result.errorMessage
                    } else if (result.wasUpToDate) {
                        val fullUpToDateMsg = "База за $grade. разред је већ најновија! ⚡"
                        fullUpToDateMsg
                    } else {
                        val prefix = "Освежено за $grade. разред: "
                        val lessonPart = "+${result.fetchedLessonsCount} лекција"
                        val middle = " и "
                        val questionPart = "+${result.fetchedQuestionsCount} нових задатака"
                        val suffix = "!"
                        prefix + lessonPart + middle + questionPart + suffix
                    }
                    _syncFeedbackMessage.value = msg
                    // The delay runs before the finally block, so the busy flag stays true for the
                    // 3.5 s while the message is shown, and new syncs are refused during that
                    // time.
                    delay(3500)
                    if (_syncFeedbackMessage.value == msg) {
                        _syncFeedbackMessage.value = null
                    }
                }
            } finally {
                _isSyncingSupabase.value = false
            }
        }
    }

    fun refreshDatabaseFromSupabase(showFeedback: Boolean = true) {
        // Always a non-forced sync of the stored grade, with feedback shown by default.
        syncCurrentGradeIncremental(_studentGrade.value, showFeedback, false)
    }

    fun selectPlatformHub(hub: PlatformHub) {
        _activeHub.value = hub
        // The hub name is saved asynchronously with apply(). The music and audio-settings track
        // are then switched before any content work starts.
        prefs.edit().putString("active_platform_hub", hub.name).apply()
        backgroundMusicManager.setHub(hub)
        _audioSettings.value = _audioSettings.value.copy(activeTrack = BgmTrack.forHub(hub))
        if (hub == PlatformHub.SCHOOL) {
            syncCurrentGradeIncremental(_studentGrade.value)
        } else if (hub == PlatformHub.KLIKERCIC) {
            // The first visit loads Klikerčić content. Later visits only rotate the active tab
            // with a reset. Hubs other than SCHOOL and KLIKERCIC only change the music and track.
            if (!_klikercicState.value.hasLoadedFromSupabase) {
                loadKlikercicFromSupabase()
            } else {
                _klikercicState.value.let { rotateKlikercicActiveTab(it.selectedAgeGroup, it.selectedTab, it.selectedTaskTypeKey, markOpened = true) }
            }
        }
    }



    // --- KLIKERČIĆ ACTIONS & LOGIC ---

    fun loadKlikercicFromSupabase(forceRefresh: Boolean = false) {
        val currentState = _klikercicState.value
        // Calls made while a load is flagged as running are ignored, forced ones included.
        if (currentState.isLoadingFromSupabase) return
        // A non-forced call is skipped only after an earlier successful load left at least one
        // shown list non-empty, so a load that produced no lessons and no tasks is fetched again
        // next time.
        if (!forceRefresh && currentState.hasLoadedFromSupabase && 
            (currentState.lessons.isNotEmpty() || currentState.tasks.isNotEmpty())) {
            return
        }

        viewModelScope.launch {
            _klikercicState.value = _klikercicState.value.copy(
                isLoadingFromSupabase = true,
                supabaseError = null
            )
            val result = repository.fetchKlikercicSupabaseContent()
            result.onSuccess { (lessons, tasks) ->
                val seenCountMap = repository.getSeenCountMapOnce()
                // The state is read after the fetch returns, so the age and task-type filters
                // chosen meanwhile are the ones applied.
                val state = _klikercicState.value
                val selectedAge = state.selectedAgeGroup
                val selectedTaskType = state.selectedTaskTypeKey
                val isKlikercicActive = _activeHub.value == PlatformHub.KLIKERCIC
                
                // Recalculate orderings based on newly fetched data
                val filteredLessonsForAge = lessons.filter { it.ageGroup == selectedAge }
                val storiesOrdered = orderUnseenFirstRandom(
                    items = filteredLessonsForAge,
                    keyOf = { lesson -> ContentRotationKeys.klikercicStory(lesson.id) },
                    seenCountMap = seenCountMap,
                    lastOpenedKey = getLastOpenedKey("klikercic_story_${selectedAge.id}")
                )

                val filteredTasksForAge = tasks.filter { it.ageGroup == selectedAge }
                // With "all", every task of the age stays; a type key that matches no task falls
                // back to all tasks of that age rather than an empty list.
                val filteredTasksForAgeAndType = if (selectedTaskType == "all") {
                    filteredTasksForAge
                } else {
                    filteredTasksForAge.filter { it.type.key == selectedTaskType }.ifEmpty { filteredTasksForAge }
                }
                val tasksOrdered = orderUnseenFirstRandom(
                    items = filteredTasksForAgeAndType,
                    keyOf = { task -> ContentRotationKeys.klikercicTask(task.id) },
                    seenCountMap = seenCountMap,
                    lastOpenedKey = getLastOpenedKey("klikercic_task_${selectedAge.id}_${selectedTaskType}")
                )

                // The unfiltered lists are kept beside the ordered ones, and both indexes return
                // to 0 so they point at the first ordered item.
                _klikercicState.value = state.copy(
                    lessons = lessons,
                    tasks = tasks,
                    orderedLessons = storiesOrdered,
                    orderedTasks = tasksOrdered,
                    // Current content index is reset once base source data is refreshed from Supabase
                    currentLessonIndex = 0,
                    currentTaskIndex = 0,
                    isLoadingFromSupabase = false,
                    hasLoadedFromSupabase = true,
                    supabaseError = null
                )

                // URLs come from the full fetched lists rather than the filtered ones, and
                // forceRefresh is passed on to the prefetch.
                val audioUrls = collectKlikercicAudioUrls(lessons, tasks)
                prefetchAudioUrlsInBackground(audioUrls, forceRefresh)

                // Only the tab selected at read time has its first item marked; any other tab
                // marks nothing.
                if (isKlikercicActive) {
                    when (state.selectedTab) {
                        KlikercicTab.STORIES -> {
                            storiesOrdered.firstOrNull()?.let { lesson ->
                                markItemOpenedSuspend(
                                    questionKey = ContentRotationKeys.klikercicStory(lesson.id),
                                    category = "klikercic_story_${selectedAge.id}"
                                )
                            }
                        }
                        KlikercicTab.TASKS -> {
                            tasksOrdered.firstOrNull()?.let { task ->
                                markItemOpenedSuspend(
                                    questionKey = ContentRotationKeys.klikercicTask(task.id),
                                    category = "klikercic_task_${selectedAge.id}_${selectedTaskType}"
                                )
                            }
                        }
                        else -> Unit
                    }
                }
            }.onFailure { e ->
                _klikercicState.value = _klikercicState.value.copy(
                    isLoadingFromSupabase = false,
                    supabaseError = e.localizedMessage ?: "Није успело учитавање Кликерчић података из базе."
                )
            }
        }
    }




    /** Preraspodijeli priče i zadatke odabrane dobne grupe, neviđeni prvi. */
    private fun rotateKlikercicActiveTab(
        ageGroup: KlikercicAgeGroup,
        tab: KlikercicTab,
        typeKey: String,
        markOpened: Boolean
    ) {
        // The work runs in a coroutine because loading the seen counts suspends. The new lists and
        // indexes are published together after both orderings are done.
        viewModelScope.launch {
            val seenMap = repository.getSeenCountMapOnce()
            val current = _klikercicState.value

            val orderedStories = orderUnseenFirstRandom(
                items = current.lessons.filter { it.ageGroup == ageGroup },
                keyOf = { ContentRotationKeys.klikercicStory(it.id) },
                seenCountMap = seenMap,
                lastOpenedKey = getLastOpenedKey("klikercic_story_${ageGroup.id}")
            )
            val baseTasks = current.tasks.filter { it.ageGroup == ageGroup }
            // "all" keeps every task of the age group. A type with no tasks in this group falls
            // back to the whole group instead of leaving an empty list. For example, a group with
            // 6 tasks, none of type "x", yields all 6.
            val typedTasks = if (typeKey == "all") baseTasks else {
                baseTasks.filter { it.type.key == typeKey }.ifEmpty { baseTasks }
            }
            val orderedTasks = orderUnseenFirstRandom(
                items = typedTasks,
                keyOf = { ContentRotationKeys.klikercicTask(it.id) },
                seenCountMap = seenMap,
                lastOpenedKey = getLastOpenedKey("klikercic_task_${ageGroup.id}_$typeKey")
            )

            // Both indexes reset to 0 so they point at the head of the freshly ordered lists.
            _klikercicState.value = current.copy(
                selectedAgeGroup = ageGroup,
                selectedTab = tab,
                orderedLessons = orderedStories,
                currentLessonIndex = 0,
                selectedTaskTypeKey = typeKey,
                orderedTasks = orderedTasks,
                currentTaskIndex = 0,
            )

            // Only the first entry of the active tab is marked opened. The other tab is reordered
            // silently, and tabs other than STORIES and TASKS mark nothing.
            if (markOpened) {
                when (tab) {
                    KlikercicTab.STORIES -> orderedStories.firstOrNull()?.let {
                        markItemOpenedSuspend(
                            questionKey = ContentRotationKeys.klikercicStory(it.id),
                            category = "klikercic_story_${ageGroup.id}"
                        )
                    }
                    KlikercicTab.TASKS -> orderedTasks.firstOrNull()?.let {
                        markItemOpenedSuspend(
                            questionKey = ContentRotationKeys.klikercicTask(it.id),
                            category = "klikercic_task_${ageGroup.id}_$typeKey"
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    fun selectKlikercicStoryIndex(index: Int) {
        val st = _klikercicState.value
        // If no rotation has run yet, the age group's lessons are used in stored order. That list
        // is saved as orderedLessons, so later indexes refer to the same list.
        val ordered = st.orderedLessons.ifEmpty {
            st.lessons.filter { it.ageGroup == st.selectedAgeGroup }
        }
        // An index outside the list, such as 3 with three stories, changes nothing and marks
        // nothing.
        if (index !in ordered.indices) return
        val story = ordered[index]
        _klikercicState.value = st.copy(orderedLessons = ordered, currentLessonIndex = index)
        markItemOpened(
            questionKey = ContentRotationKeys.klikercicStory(story.id),
            category = "klikercic_story_${st.selectedAgeGroup.id}"
        )
    }

    fun selectKlikercicTaskType(typeKey: String) {
        val st = _klikercicState.value
        // The type key is stored at once so the state shows it before the asynchronous rotation
        // finishes.
        _klikercicState.value = st.copy(selectedTaskTypeKey = typeKey)
        rotateKlikercicActiveTab(
            ageGroup = st.selectedAgeGroup,
            tab = KlikercicTab.TASKS,
            typeKey = typeKey,
            markOpened = true
        )
    }

    /** Sljedeći zadatak; na kraju liste novi shuffle. */
    fun nextKlikercicTask() {
        val st = _klikercicState.value
        val tasks = st.orderedTasks
        if (tasks.isEmpty()) return
        val nextIndex = st.currentTaskIndex + 1
        // While a next task exists, the step is synchronous. With 5 tasks at index 4, nextIndex 5
        // falls through to a reshuffle.
        if (nextIndex < tasks.size) {
            _klikercicState.value = st.copy(currentTaskIndex = nextIndex)
            val task = tasks[nextIndex]
            markItemOpened(
                questionKey = ContentRotationKeys.klikercicTask(task.id),
                category = "klikercic_task_${st.selectedAgeGroup.id}_${st.selectedTaskTypeKey}"
            )
            // This plays the task's audio, with the Cyrillic prompt given as the fallback text.
            speakVoice(task.audioUrl, task.promptCyrillic)
            return
        }
        // The age group, type and task list come from the snapshot taken before launching.
        viewModelScope.launch {
            val seenMap = repository.getSeenCountMapOnce()
            val ageGroup = st.selectedAgeGroup
            val typeKey = st.selectedTaskTypeKey
            val baseTasks = st.tasks.filter { it.ageGroup == ageGroup }
            val typedTasks = if (typeKey == "all") baseTasks else {
                baseTasks.filter { it.type.key == typeKey }.ifEmpty { baseTasks }
            }
            val newOrdered = orderUnseenFirstRandom(
                items = typedTasks,
                keyOf = { ContentRotationKeys.klikercicTask(it.id) },
                seenCountMap = seenMap,
                lastOpenedKey = getLastOpenedKey("klikercic_task_${ageGroup.id}_$typeKey")
            )
            // The current value is re-read, so fields changed while the seen map loaded are kept.
            _klikercicState.value = _klikercicState.value.copy(orderedTasks = newOrdered, currentTaskIndex = 0)
            newOrdered.firstOrNull()?.let { first ->
                markItemOpenedSuspend(
                    questionKey = ContentRotationKeys.klikercicTask(first.id),
                    category = "klikercic_task_${ageGroup.id}_$typeKey"
                )
                speakVoice(first.audioUrl, first.promptCyrillic)
            }
        }
    }

    fun recordKlikercicTaskSolved(taskId: String) {
        viewModelScope.launch {
            // Every call is recorded as a solution.
            repository.recordKlikercicTaskSolved(taskId)
        }
    }

    fun toggleBackgroundMusic() {
        // This flips the setting currently held in state, not the stored preference.
        setBackgroundMusicEnabled(!_audioSettings.value.musicEnabled)
    }

    fun setBackgroundMusicEnabled(enabled: Boolean) {
        // The write goes through apply, which is asynchronous. The player and UI state are updated
        // right after without waiting for it.
        prefs.edit().putBoolean("bgm_enabled", enabled).apply()
        backgroundMusicManager.setEnabled(enabled)
        _audioSettings.value = _audioSettings.value.copy(musicEnabled = enabled)
    }

    fun setBackgroundMusicVolume(volume: Float) {
        // Clamping, such as 1.3 to 1.0 or -0.2 to 0.0, keeps the stored, playing and displayed
        // volumes equal.
        val clamped = volume.coerceIn(0f, 1f)
        prefs.edit().putFloat("bgm_volume", clamped).apply()
        backgroundMusicManager.setBaseVolume(clamped)
        _audioSettings.value = _audioSettings.value.copy(musicVolume = clamped)
    }








    /**
     * Persists the flag first, then updates the narrator and the UI state. The bell is requested
     * after the narrator has been switched on, and only when enabling.
     */
    fun setSoundEffectsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("sfx_enabled", enabled).apply()
        audioNarrator.setSoundEffectsEnabled(enabled)
        _audioSettings.value = _audioSettings.value.copy(soundEffectsEnabled = enabled)
        if (enabled) {
            audioNarrator.playCheerfulBell()
        }
    }

    /** Resume background music when the user returns to the app. */
    fun onAppForegrounded() {
        backgroundMusicManager.onAppForegrounded()
    }

    /** Pause background music and stop speech playback when the app leaves the foreground. */
    fun onAppBackgrounded() {
        audioNarrator.stopPlayback()
        backgroundMusicManager.onAppBackgrounded()
    }

    fun speakVoice(audioUrl: String?, fallbackText: String) {
        audioNarrator.playVoice(audioUrl, fallbackText)
    }

    fun playBellChime() {
        audioNarrator.playCheerfulBell()
    }

    fun playSuccessSound() {
        audioNarrator.playSuccessFanfare()
    }

    fun playPianoNote(frequencyHz: Double) {
        audioNarrator.playPianoNote(frequencyHz)
    }

    /**
     * Marbles default to 10 and are clamped at 0. A missing or unrecognised age-group name makes
     * valueOf throw, which runCatching turns into YOUNG_3_4. Stickers default to the two starter
     * ids only when no set was ever stored; a stored empty set stays empty.
     */
    private fun loadInitialKlikercicState(): KlikercicUiState {
        val marbles = prefs.getInt("kliker_marbles", 10).coerceAtLeast(0)
        val ageName = prefs.getString("kliker_age_group", KlikercicAgeGroup.YOUNG_3_4.name)
        val age = runCatching { KlikercicAgeGroup.valueOf(ageName ?: KlikercicAgeGroup.YOUNG_3_4.name) }
            .getOrDefault(KlikercicAgeGroup.YOUNG_3_4)
        val stickers = prefs.getStringSet("kliker_stickers", null) ?: setOf(
            "zoo_lion", "space_rocket"
        )
        val unlockedDress = prefs.getStringSet("kliker_unlocked_dress", emptySet()) ?: emptySet()
        val equippedDress = prefs.getStringSet("kliker_equipped_dress", emptySet()) ?: emptySet()
        return KlikercicUiState(
            marbles = marbles,
            selectedAgeGroup = age,
            collectedStickerIds = stickers,
            unlockedDressUpIds = unlockedDress,
            equippedDressUpIds = equippedDress,
        )
    }

    /**
     * Only these five fields are stored. The selected tab, the storybook and lastOpenedStickers start
     * fresh with each new instance. apply() writes asynchronously.
     */
    private fun persistKlikercicState(state: KlikercicUiState) {
        prefs.edit()
            .putInt("kliker_marbles", state.marbles)
            .putString("kliker_age_group", state.selectedAgeGroup.name)
            .putStringSet("kliker_stickers", state.collectedStickerIds)
            .putStringSet("kliker_unlocked_dress", state.unlockedDressUpIds)
            .putStringSet("kliker_equipped_dress", state.equippedDressUpIds)
            .apply()
    }

    /**
     * Changing age resets the task-type filter to "all" before rotating. The item is marked opened
     * only while the Klikerčić hub is active. Because saveProfile calls this before
     * selectPlatformHub, that check sees the hub that was active before the save.
     */
    fun selectKlikercicAgeGroup(group: KlikercicAgeGroup) {
        val next = _klikercicState.value.copy(
            selectedAgeGroup = group,
            selectedTaskTypeKey = "all",
        )
        _klikercicState.value = next
        persistKlikercicState(next)
        rotateKlikercicActiveTab(group, next.selectedTab, next.selectedTaskTypeKey, markOpened = _activeHub.value == PlatformHub.KLIKERCIC)
    }

    /**
     * The tab choice is not persisted. Only the STORIES and TASKS tabs trigger rotation, and they
     * always mark the item opened, using the age group and task type that were current before the
     * change.
     */
    fun selectKlikercicTab(tab: KlikercicTab) {
        val current = _klikercicState.value
        _klikercicState.value = current.copy(
            selectedTab = tab,
        )
        if (tab == KlikercicTab.STORIES || tab == KlikercicTab.TASKS) {
            rotateKlikercicActiveTab(
                ageGroup = current.selectedAgeGroup,
                tab = tab,
                typeKey = current.selectedTaskTypeKey,
                markOpened = true,
            )
        }
    }

    /**
     * Each age group has its own category key. The open is recorded only when this lesson's key
     * differs from the last one stored for that category, so reopening the same story writes
     * nothing.
     */
    fun openKlikercicStorybook(lesson: KlikercicStoryLesson, sceneIndex: Int = 0) {
        val key = ContentRotationKeys.klikercicStory(lesson.id)
        val last = getLastOpenedKey("klikercic_story_${lesson.ageGroup.id}")
        if (last != key) {
            markItemOpened(key, "klikercic_story_${lesson.ageGroup.id}")
        }
        _klikercicState.value = _klikercicState.value.copy(
            activeStorybookLesson = lesson,
            activeStorybookSceneIndex = sceneIndex,
        )
    }

    fun closeKlikercicStorybook() {
        _klikercicState.value = _klikercicState.value.copy(
            activeStorybookLesson = null,
        )
    }

    /**
     * The index is stored as given, without range checking against the lesson's scenes.
     */
    fun setKlikercicStorybookScene(index: Int) {
        _klikercicState.value = _klikercicState.value.copy(activeStorybookSceneIndex = index)
    }

    /**
     * Zero or negative amounts are ignored, so marbles never decrease through this path.
     */
    fun earnKlikercicMarbles(amount: Int) {
        if (amount <= 0) return
        val next = _klikercicState.value.copy(
            marbles = _klikercicState.value.marbles + amount,
        )
        _klikercicState.value = next
        persistKlikercicState(next)
    }

    /**
     * A pack costs 5 marbles and draws only from catalog stickers not yet collected. When none
     * remain, nothing changes and no marbles are spent. Example: with 7 marbles and 3 uncollected
     * stickers, 2 random ones are granted and 2 marbles remain.
     */
    fun buyKlikercicStickerPack() {
        val state = _klikercicState.value
        if (state.marbles < KlikercicCatalog.STICKER_PACK_COST_MARBLES) return

        val unlockedStickers = KlikercicCatalog.allStickers.filter { it.id !in state.collectedStickerIds }
        if (unlockedStickers.isNotEmpty()) {
            // With only one uncollected sticker left, take(2) yields a single sticker for the same
            // 5 marbles.
            val reward = unlockedStickers.shuffled().take(2)
            val next = state.copy(
                marbles = state.marbles - KlikercicCatalog.STICKER_PACK_COST_MARBLES,
                collectedStickerIds = state.collectedStickerIds + reward.map { it.id },
                lastOpenedStickers = reward,
            )
            _klikercicState.value = next
            persistKlikercicState(next)
            audioNarrator.playSuccessFanfare()
            // lastOpenedStickers keeps the reward visible until dismissKlikercicOpenedPack clears it.
            // The spoken line joins the sticker names with the Cyrillic conjunction.
            val names = reward.joinToString(" и ") { it.nameCyrillic }
            audioNarrator.playVoice(
                null,
                "Ура! Отворио си кесицу и добио сличице: $names!",
            )
        }
    }

    fun dismissKlikercicOpenedPack() {
        _klikercicState.value = _klikercicState.value.copy(
            lastOpenedStickers = emptyList(),
        )
    }

    /**
     * An owned item is toggled for free: unequipping removes it, and equipping first removes every
     * other item in the same slot, so each slot holds one item after this call. An unowned item is
     * bought only if marbles cover its cost.
     */
    fun buyOrToggleKlikercicDressUp(item: DressUpItem) {
        val state = _klikercicState.value
        if (item.id in state.unlockedDressUpIds) {
            val sameSlotIds = KlikercicCatalog.dressUpItems
                .filter { it.slot == item.slot }
                .map { it.id }
                .toSet()
            val nextEquipped = if (item.id in state.equippedDressUpIds) {
                state.equippedDressUpIds - item.id
            } else {
                (state.equippedDressUpIds - sameSlotIds) + item.id
            }
            val next = state.copy(equippedDressUpIds = nextEquipped)
            _klikercicState.value = next
            persistKlikercicState(next)
            audioNarrator.playCheerfulBell()
            return
        }

        // Example: with 12 marbles, buying an 8-marble item leaves 4. The item is unlocked and
        // equipped, replacing whatever the slot held. With too few marbles the call returns
        // silently.
        if (state.marbles < item.costMarbles) return
        val sameSlotIds = KlikercicCatalog.dressUpItems
            .filter { it.slot == item.slot }
            .map { it.id }
            .toSet()
        val next = state.copy(
            marbles = state.marbles - item.costMarbles,
            unlockedDressUpIds = state.unlockedDressUpIds + item.id,
            equippedDressUpIds = (state.equippedDressUpIds - sameSlotIds) + item.id,
        )
        _klikercicState.value = next
        persistKlikercicState(next)
        audioNarrator.playSuccessFanfare()
        audioNarrator.playVoice(null, "Супер! Кликерчић сада носи ${item.nameCyrillic}!")
    }

    fun dismissSyncFeedback() {
        _syncFeedbackMessage.value = null
    }

    // Sync Supabase data when a specific grade/subject is active
    fun syncSupabaseForSelection(
        grade: Int = _selectedGrade.value,
        subject: String = _selectedSubject.value,
        oblast: String? = null
    ) {
        // Does nothing unless the repository reports Supabase as configured. Otherwise it runs the
        // incremental sync for the grade without posting a feedback message.
        if (!repository.isSupabaseConfigured()) return
        syncCurrentGradeIncremental(grade, showFeedback = false)
    }

    // ========================================
    // Profile Actions
    // ========================================

    fun saveProfile(
        name: String,
        avatarId: String,
        grade: Int = _studentGrade.value,
        selectedHub: PlatformHub = _activeHub.value,
        klikercicAgeGroup: KlikercicAgeGroup = _klikercicState.value.selectedAgeGroup,
        isInitialOnboarding: Boolean = false,
    ) {
        // The order matters: the grade is set first, then the age group, and the hub last, so the
        // age-group rotation runs before the new hub is active.
        setStudentGrade(grade)
        selectKlikercicAgeGroup(klikercicAgeGroup)
        selectPlatformHub(selectedHub)

        // The bonus is granted only during initial onboarding into the Klikerčić hub. The flag is
        // written before the marbles, so the bonus is paid at most once. Example: 10 stored
        // marbles become 110.
        if (isInitialOnboarding && selectedHub == PlatformHub.KLIKERCIC) {
            val welcomeKey = "kliker_welcome_bonus_granted"
            if (!prefs.getBoolean(welcomeKey, false)) {
                prefs.edit().putBoolean(welcomeKey, true).apply()
                val bonus = 100
                val next = _klikercicState.value.copy(
                    selectedAgeGroup = klikercicAgeGroup,
                    marbles = _klikercicState.value.marbles.coerceAtLeast(0) + bonus,
                )
                _klikercicState.value = next
                persistKlikercicState(next)
                audioNarrator.playSuccessFanfare()
            }
        }
        // The repository save is launched last and runs asynchronously, after all local state has
        // already changed.
        viewModelScope.launch {
            repository.saveProfile(name, avatarId)
        }
    }

    /**
     * The grade is clamped to 1..8, so 0 becomes 1 and 12 becomes 8. A new solvable Moj Broj
     * challenge replaces the whole game state only when the clamped grade differs from the
     * previous one; saving the same grade again keeps the current puzzle.
     */
    fun setStudentGrade(grade: Int) {
        val validGrade = grade.coerceIn(1, 8)
        val previousGrade = _studentGrade.value
        _studentGrade.value = validGrade
        prefs.edit().putInt("student_grade", validGrade).apply()
        selectGrade(validGrade)
        if (previousGrade != validGrade) {
            _mojBrojState.value = MojBrojUiState(
                currentChallenge = MojBrojEngine.generateSolvableChallenge(validGrade)
            )
        }
    }














    fun toggleScriptMode() {
        val currentProfile = profile.value
        if (currentProfile == null) {
            val current = _localScriptFallback.value
            _localScriptFallback.value = if (current == ScriptMode.CYRILLIC) ScriptMode.LATIN else ScriptMode.CYRILLIC
            return
        }
        viewModelScope.launch {
            repository.toggleScriptMode()
        }
    }

    fun selectModule(module: AppModule) {
        _selectedModule.value = module
        // Entering any module resets the browsed grade to the student's own grade.
        _selectedGrade.value = _studentGrade.value
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for this grade
        syncCurrentGradeIncremental(_studentGrade.value, false)
    }

    fun selectGrade(grade: Int) {
        // Out-of-range input is clamped, so 0 becomes 1 and 12 becomes 8.
        val safeGrade = grade.coerceIn(1, 8)
        _selectedGrade.value = safeGrade
        _studentGrade.value = safeGrade
        prefs.edit().putInt("student_grade", safeGrade).apply()
        // The current subject is kept if the new grade teaches it; otherwise the grade's first
        // subject is used. A grade with no topics leaves the subject unchanged.
        val firstTopic = topics.value.filter { it.grade == safeGrade }
        val subjects = firstTopic.map { it.subject }.distinct()
        if (subjects.isNotEmpty() && !subjects.contains(_selectedSubject.value)) {
            _selectedSubject.value = subjects.first()
        }
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for this grade
        syncCurrentGradeIncremental(safeGrade, false)
    }

    fun selectSubject(subject: String) {
        _selectedSubject.value = subject
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for the selected grade
        syncCurrentGradeIncremental(_selectedGrade.value, false)
    }

    fun openTopicForLearn(topicId: String) {
        // The id is stored even when no topic matches; only the sync needs a match.
        _activeTopicId.value = topicId
        val topic = topics.value.firstOrNull { it.id == topicId }
        if (topic != null) {
            // Sync Supabase IMMEDIATELY and INCREMENTALLY for this topic's specific data
            syncSupabaseForSelection(topic.grade, topic.subject, topic.title)
        }
    }

    fun completeFlashcards(cardCount: Int) {
        viewModelScope.launch {
            repository.awardFlashcardCompletion(cardCount)
        }
    }

    private fun orderQuestionsUnseenFirstRandom(
        questions: List<QuizQuestionEntity>,
        category: String
    ): List<QuizQuestionEntity> {
        val seenCountMap = currentSeenCountMap()
        // Starts from the stored seen counts and raises each question's count to its
        // `timesSolved`, with negatives clamped to 0. A stored count of 2 and `timesSolved` of 5
        // gives 5.
        val timesOpenedByKey = buildMap<String, Int>(seenCountMap.size + questions.size) {
            putAll(seenCountMap)
            questions.forEach { question ->
                val key = ContentRotationKeys.schoolQuestion(question)
                val current = this[key] ?: 0
                this[key] = maxOf(current, question.timesSolved.coerceAtLeast(0))
            }
        }

        return orderUnseenFirstRandom(
            questions,
            { ContentRotationKeys.schoolQuestion(it) },
            timesOpenedByKey,
            getLastOpenedKey(category)
        )
    }

    /**
     * Builds the key that separates rotation history. Topic "t1" with section "quiz" gives
     * "quiz_t1_quiz", and with step 0 it gives "quiz_t1_quiz_step_0".
     */
    private fun quizRotationCategory(
        topicId: String,
        sectionKey: String,
        remedialStepIndex: Int? = null
    ): String {
        return if (remedialStepIndex != null) {
            "quiz_${topicId}_${sectionKey}_step_$remedialStepIndex"
        } else {
            "quiz_${topicId}_$sectionKey"
        }
    }

    /** Starts the quiz section of the topic; an unknown id changes nothing. */
    fun startTopicQuiz(topicId: String) {
        val topic = topics.value.firstOrNull { it.id == topicId } ?: return
        _selectedModule.value = AppModule.QUIZ
        startQuizSession(topic, SectionKind.QUIZ.key)
    }

    /** Starts the quiz of the grade's first chemistry topic, when the grade has one. */
    fun startChemistryQuiz(grade: Int) {
        val topic = topics.value.firstOrNull { it.grade == grade && it.subject == "Хемија" } ?: return
        startTopicQuiz(topic.id)
    }

    fun startQuizSession(
        topic: LessonTopicEntity,
        sectionKey: String,
        isDoublePoints: Boolean = false,
        customQuestions: List<QuizQuestionEntity>? = null,
        modeTitle: String? = null,
        remedialStepIndex: Int? = null
    ) {
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for this quiz's exact topic
        syncSupabaseForSelection(topic.grade, topic.subject, topic.title)

        // Custom questions skip filtering but are still reordered under the same category.
        val filteredQuestions = if (customQuestions != null) {
            customQuestions
        } else {
            // Competition falls back to the topic's questions of difficulty 3 or more. Any other
            // section key uses the quiz section and falls back to every question of the topic.
            val isFinal = sectionKey == SectionKind.COMPETITION.key
            val allList = allQuestions.value
            if (isFinal) {
                val finalList = allList.filter { it.topicId == topic.id && it.section == SectionKind.COMPETITION.key }
                finalList.ifEmpty { allList.filter { it.topicId == topic.id && it.difficulty >= 3 } }
            } else {
                val list = allList.filter { it.topicId == topic.id && it.section == SectionKind.QUIZ.key }
                list.ifEmpty { allList.filter { it.topicId == topic.id } }
            }
        }

        val category = quizRotationCategory(topic.id, sectionKey, remedialStepIndex)
        val finalQuestions = orderQuestionsUnseenFirstRandom(filteredQuestions, category)

        // An explicit title wins; otherwise the title depends only on the double-points flag.
        val finalTitle = modeTitle ?: if (isDoublePoints) "Такмичарски полигон (2×)" else "Провери знање"

        _quizSession.value = QuizSessionState(
            topic = topic,
            modeTitle = finalTitle,
            sectionKey = sectionKey,
            isDoublePoints = isDoublePoints,
            questions = finalQuestions,
            remedialStepIndex = remedialStepIndex
        )

        // Only the first question is marked opened here. An empty list still opens a session, with
        // no questions and nothing marked.
        val firstQuestion = finalQuestions.firstOrNull()
        if (firstQuestion != null) {
            markItemOpened(ContentRotationKeys.schoolQuestion(firstQuestion), category, firstQuestion.id)
        }
    }

    fun buildRemedialPlan(topic: LessonTopicEntity, currentGrade: Int, targetGrade: Int) {
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for the remedial topic's grade
        syncSupabaseForSelection(topic.grade, topic.subject, topic.title)

        // `safeCurrent` is at most 4, so the target range `safeCurrent + 1..5` is never empty.
        // Grades 9 and 2 become 4 and 5, giving one step.
        val safeCurrent = currentGrade.coerceIn(1, 4)
        val safeTarget = targetGrade.coerceIn(safeCurrent + 1, 5)

        val allQ = allQuestions.value.filter { it.topicId == topic.id }
        val steps = mutableListOf<RemedialStep>()

        // One step per grade gained. For 1 to 4 the steps target grades 2, 3 and 4, with
        // difficulties 1, 2 and 3.
        for (stepIdx in 0 until (safeTarget - safeCurrent)) {
            val gradeTarget = safeCurrent + stepIdx + 1
            val targetDiff = (gradeTarget - 1).coerceIn(1, 4)
            // Fall back to the three questions closest to the step's difficulty
            val stepMatching = allQ.filter {
                // The grade-5 step takes every question of difficulty 4 or more, not just 4.
                if (gradeTarget == 5) it.difficulty >= 4 else it.difficulty == targetDiff
            }.ifEmpty {
                // `sortedBy` is stable, so ties in distance keep their order in `allQ`. A topic
                // with no questions yields steps with empty lists.
                allQ.sortedBy { abs(it.difficulty - targetDiff) }.take(3)
            }
            val rotatedStepQuestions = orderQuestionsUnseenFirstRandom(
                stepMatching,
                quizRotationCategory(topic.id, SectionKind.REMEDIAL.key, stepIdx)
            )

            val title: String
            val desc: String
            // `gradeTarget` is always 2 to 5 here, so `else` covers grade 5.
            when (gradeTarget) {
                2 -> {
                    title = "Корак за оцену 2 — Сигурне основе"
                    desc = "Најпростији задаци за загревање и разумевање правила."
                }
                3 -> {
                    title = "Корак за оцену 3 — Стабилно вежбање"
                    desc = "Примена правила у свакодневним школским задацима."
                }
                4 -> {
                    title = "Корак за оцену 4 — Врло добро знање"
                    desc = "Препознавање финеса и задатака са више корака."
                }
                else -> {
                    title = "Корак за оцену 5 — Мајсторски ниво!"
                    desc = "Најзахтевнији задаци и замке за чисту петицу!"
                }
            }

            steps.add(
                RemedialStep(
                    stepIndex = stepIdx,
                    gradeTarget = gradeTarget,
                    titleCyrillic = title,
                    subtitleCyrillic = desc,
                    difficultyLevel = targetDiff,
                    questions = rotatedStepQuestions
                )
            )
        }

        _remedialPlan.value = RemedialPlanState(
            topic = topic,
            currentGrade = safeCurrent,
            targetGrade = safeTarget,
            steps = steps
        )
    }

    fun openRemedialFromWeakTopic(topicId: String) {
        // An unknown id returns before any state changes.
        val topic = topics.value.firstOrNull { it.id == topicId } ?: return
        _selectedModule.value = AppModule.REMEDIAL
        // Only the browsed grade changes; `_studentGrade` and the saved preference stay as they
        // were.
        _selectedGrade.value = topic.grade
        _selectedSubject.value = topic.subject
        // The plan always runs from 1 to 4, so it has three steps.
        buildRemedialPlan(topic, 1, 4)
    }

    fun selectSingleOptionIndex(index: Int) {
        val current = _quizSession.value ?: return
        if (current.isSubmitted) return
        _quizSession.value = current.copy(selectedSingleIndex = index)
    }

    fun toggleMultipleOptionIndex(index: Int) {
        val current = _quizSession.value ?: return
        if (current.isSubmitted) return
        // A new set is built so the copied state differs from the old one and the flow emits it.
        // Toggling an index twice restores the original selection.
        val set = current.selectedMultipleIndices.toMutableSet()
        if (set.contains(index)) {
            set.remove(index)
        } else {
            set.add(index)
        }
        _quizSession.value = current.copy(selectedMultipleIndices = set)
    }

    /*
     * Holds the app's screen, quiz and chess state as read-only StateFlows, each backed by a private
     * mutable flow, and changes it through a repository and an audio narrator. A quiz runs in a fixed
     * order: selection edits and hint requests are accepted only while the current question is
     * unsubmitted, submitCurrentAnswer grades the answer and records it, and nextQuestion either
     * resets the per-question fields or ends the session. Every quiz action reads the current session
     * and writes back a copy rather than mutating it. The chess academy load fetches lessons and
     * challenges, puts unseen challenges first, and starts audio prefetching.
     */

    fun toggleElementIndex(index: Int) {
        val session = _quizSession.value ?: return
        if (session.isSubmitted) return
        val q = session.currentQuestion ?: return
        // Multi-select is allowed only when the question has two or more correct indices; an empty
        // correct list is coerced to 1 and so counts as single-select. For example, with correct
        // [2], tapping 3 while {2} is selected gives {3}, and tapping 3 again gives the empty set.
        // With correct [1, 4], each tap toggles its index in the set.
        val allowMulti = q.parsedCorrectIndices().size.coerceAtLeast(1) > 1
        val next = if (!allowMulti) {
            if (session.selectedElementIndices.contains(index)) emptySet() else setOf(index)
        } else {
            session.selectedElementIndices.toMutableSet().also {
                // add returns false when the index is already present, and that case removes it,
                // so each tap toggles membership.
                if (!it.add(index)) it.remove(index)
            }
        }
        _quizSession.value = session.copy(selectedElementIndices = next)
    }

    fun updateTypedAnswer(value: String) {
        val session = _quizSession.value ?: return
        if (session.isSubmitted) return
        _quizSession.value = session.copy(typedAnswer = value)
    }

    fun requestHint() {
        val session = _quizSession.value ?: return
        // A hint can be bought only once per question and only before submission.
        if (session.isSubmitted || session.hintRevealed) return
        viewModelScope.launch {
            // Costs 10 coins, and the hint is revealed only if the repository reports that the
            // spend succeeded.
            val ok = repository.spendCoins(10)
            if (ok) {
                // Re-reads the session after the suspending call rather than copying the captured
                // one, so changes made while the coins were spent are kept; a null session stays
                // null.
                _quizSession.value = _quizSession.value?.copy(hintRevealed = true, hintMessage = null)
            } else {
                _quizSession.value = _quizSession.value?.copy(
                    hintMessage = "Немаш довољно новчића (потребно је 10 новчића). Реши задатак или картице да освојиш још!"
                )
            }
        }
    }

    fun submitCurrentAnswer() {
        val session = _quizSession.value ?: return
        val q = session.currentQuestion ?: return
        if (session.isSubmitted) return
        // Converted to a set so that the comparisons below ignore order and duplicates.
        val correctIndices = q.parsedCorrectIndices().toSet()
        val correct = when (QuestionType.fromKey(q.type)) {
            // No selection (null) counts as wrong.
            QuestionType.SINGLE_CHOICE -> session.selectedSingleIndex?.let { it in correctIndices } == true
            QuestionType.MULTIPLE_CHOICE ->
                correctIndices.isNotEmpty() && correctIndices == session.selectedMultipleIndices
            QuestionType.CLICK_ELEMENT ->
                correctIndices.isNotEmpty() && correctIndices == session.selectedElementIndices
            QuestionType.TEXT_INPUT -> {
                val answers = q.parsedCorrectAnswers()
                // Both the typed text and each accepted answer pass through normalizeRelaxed
                // before comparison; blank input is always wrong.
                val typed = SerbianScript.normalizeRelaxed(session.typedAnswer)
                typed.isNotEmpty() && answers.any { SerbianScript.normalizeRelaxed(it) == typed }
            }
        }
        // The fanfare plays immediately on grading, before the attempt is recorded.
        if (correct) audioNarrator.playSuccessFanfare()
        viewModelScope.launch {
            val (xp, coins) = repository.recordQuizAttempt(
                topic = session.topic,
                section = session.sectionKey,
                question = q,
                isCorrect = correct,
                usedHint = session.hintRevealed,
                isDoublePoints = session.isDoublePoints,
                alreadyCountedOnOpen = true
            )
            // isSubmitted is set only after the repository returns the XP and coins. The running
            // totals add to the values captured at the start of this call.
            _quizSession.value = _quizSession.value?.copy(
                isSubmitted = true,
                isCurrentCorrect = correct,
                lastEarnedXp = xp,
                lastEarnedCoins = coins,
                totalCorrect = session.totalCorrect + if (correct) 1 else 0,
                totalXpEarned = session.totalXpEarned + xp,
                totalCoinsEarned = session.totalCoinsEarned + coins
            )
        }
    }

    fun nextQuestion() {
        val session = _quizSession.value ?: return
        // Stops any narration that is still playing from the question being left.
        audioNarrator.stopPlayback()
        val nextIndex = session.currentIndex + 1
        // After the last question the session is marked finished and currentIndex stays on the
        // final question.
        if (nextIndex >= session.questions.size) {
            _quizSession.value = session.copy(isFinished = true)
            // When the session came from a remedial step, the step with the matching stepIndex is
            // marked completed in the plan.
            session.remedialStepIndex?.let { remedialIdx ->
                _remedialPlan.value?.let { plan ->
                    val updatedSteps = plan.steps.map { step ->
                        if (step.stepIndex == remedialIdx) step.copy(isCompleted = true) else step
                    }
                    _remedialPlan.value = plan.copy(steps = updatedSteps)
                }
            }
        } else {
            // Clears every per-question field so that the next question starts unanswered and
            // without a hint.
            _quizSession.value = session.copy(
                currentIndex = nextIndex,
                selectedSingleIndex = null,
                selectedMultipleIndices = emptySet(),
                selectedElementIndices = emptySet(),
                typedAnswer = "",
                hintRevealed = false,
                hintMessage = null,
                isSubmitted = false,
                isCurrentCorrect = false,
                lastEarnedXp = 0,
                lastEarnedCoins = 0
            )
            // Records the newly shown question as opened under its rotation key, in a category
            // built from the topic id, section key and remedial step index.
            session.questions.getOrNull(nextIndex)?.let { q ->
                markItemOpened(
                    questionKey = ContentRotationKeys.schoolQuestion(q),
                    category = quizRotationCategory(session.topic.id, session.sectionKey, session.remedialStepIndex),
                    quizQuestionId = q.id
                )
            }
        }
    }

    fun loadChessAcademy() {
        // Returns at once if a load is already in progress.
        if (_isLoadingChess.value) return
        viewModelScope.launch {
            _isLoadingChess.value = true
            try {
                val (lessons, challenges) = repository.fetchChessCurriculum()
                val seen = repository.getSeenCountMapOnce()
                // Orders challenges with unseen ones first, using the stored seen counts and the
                // key of the last opened chess challenge.
                val orderedChallenges = orderUnseenFirstRandom(
                    items = challenges,
                    keyOf = { ContentRotationKeys.chessChallenge(it.id) },
                    seenCountMap = seen,
                    lastOpenedKey = getLastOpenedKey("chess_challenge")
                )
                _chessLessons.value = lessons
                _chessChallenges.value = orderedChallenges
                // Resets the index because the challenge list has just been replaced.
                _chessChallengeIndex.value = 0
                // Prefetches the audio for lessons and ordered challenges without showing feedback
                // about downloads.
                prefetchAudioUrlsInBackground(
                    urls = collectChessAudioUrls(lessons, orderedChallenges),
                    showFeedbackIfDownloaded = false
                )
            } finally {
                // Runs even when the fetch throws, so the loading flag never stays true; the
                // exception still propagates.
                _isLoadingChess.value = false
            }
        }
    }





    /**
     * Does nothing if the list is empty. The reordering runs in a coroutine, so the index reset
     * and the marking of the first item happen after this call returns.
     */
    fun openChessChallengesTab() {
        viewModelScope.launch {
            val allChallenges = _chessChallenges.value
            if (allChallenges.isEmpty()) return@launch

            val seenCountMap = repository.getSeenCountMapOnce()
            val reordered = orderUnseenFirstRandom(
                items = allChallenges,
                keyOf = { ContentRotationKeys.chessChallenge(it.id) },
                seenCountMap = seenCountMap,
                lastOpenedKey = getLastOpenedKey("chess_challenge")
            )

            _chessChallenges.value = reordered
            _chessChallengeIndex.value = 0
            if (reordered.isNotEmpty()) {
                // Only the new first item is marked here; later items are marked as next or
                // previous reaches them.
                markItemOpenedSuspend(ContentRotationKeys.chessChallenge(reordered.first().id), "chess_challenge")
            }
        }
    }

    /**
     * Going past the end starts a new rotation instead of wrapping. With 3 items at index 2, idx
     * becomes 3, which is not below 3, so the list is reordered and the index goes back to 0.
     */
    fun nextChessChallenge() {
        val current = _chessChallenges.value
        if (current.isEmpty()) return
        val idx = _chessChallengeIndex.value + 1
        if (idx < current.size) {
            _chessChallengeIndex.value = idx
            val challenge = current[idx]
            markItemOpened(ContentRotationKeys.chessChallenge(challenge.id), "chess_challenge")
        } else {
            openChessChallengesTab()
        }
    }

    fun prevChessChallenge() {
        val current = _chessChallenges.value
        if (current.isEmpty()) return
        // Wraps backward: from index 0 in a 3-item list, idx becomes lastIndex, which is 2.
        val idx = if (_chessChallengeIndex.value > 0) _chessChallengeIndex.value - 1 else current.lastIndex
        _chessChallengeIndex.value = idx
        val challenge = current[idx]
        markItemOpened(ContentRotationKeys.chessChallenge(challenge.id), "chess_challenge")
    }

    /**
     * Fire-and-forget: the attempt is recorded in viewModelScope, and alreadyCountedOnOpen is
     * always passed as true.
     */
    fun submitChessChallengeResult(challenge: ChessChallengeItem, isCorrect: Boolean, usedHint: Boolean) {
        viewModelScope.launch {
            repository.recordChessChallengeAttempt(
                challenge = challenge,
                isCorrect = isCorrect,
                usedHint = usedHint,
                alreadyCountedOnOpen = true
            )
        }
    }


    /**
     * The bot choice is read from prefs whether or not a saved game is resumed.
     */
    private fun loadInitialChessGameState(): ChessGameUiState {
        val savedFen = prefs.getString("saved_chess_game_fen", null)
        val savedBotId = prefs.getString("saved_chess_bot_id", null)
        val selectedBot = ChessBotProfile.fromId(savedBotId)

        // A saved FEN that is blank or equal to the standard starting position is not offered as a
        // resumed game.
        if (!savedFen.isNullOrBlank() && savedFen != ChessPosition.INITIAL_FEN) {
            val position = ChessPosition.fromFen(savedFen)
            // Saves are written only after the bot replies, so a valid saved game is in progress
            // with White to move; any other saved position falls back to a fresh state.
            if (position.evaluateOutcome() == GameOutcome.IN_PROGRESS && position.turn == PieceColor.WHITE) {
                return ChessGameUiState(
                    selectedBot = selectedBot,
                    position = position,
                    statusBannerCyrillic = "💾 Сачувана партија против ${selectedBot.emoji} ${selectedBot.nameCyrillic} те чека! Твој потез.",
                    hasSavedResumeGame = true
                )
            }
        }
        return ChessGameUiState(selectedBot = selectedBot)
    }

    private fun saveOngoingChessGame(position: ChessPosition, bot: ChessBotProfile) {
        prefs.edit()
            .putString("saved_chess_game_fen", position.toFen())
            .putString("saved_chess_bot_id", bot.id)
            .apply()
    }

    /**
     * Removes only the FEN, so the last chosen bot is still restored on the next launch.
     */
    private fun clearSavedChessGame() {
        prefs.edit()
            .remove("saved_chess_game_fen")
            .apply()
    }

    fun selectChessBot(bot: ChessBotProfile) {
        startNewChessGame(bot)
    }

    /**
     * The default argument keeps the current bot. The pending bot job is cancelled first, because
     * it would otherwise write its move into the new game's state after its delay.
     */
    fun startNewChessGame(bot: ChessBotProfile = _chessGame.value.selectedBot) {
        chessBotJob?.cancel()
        clearSavedChessGame()
        prefs.edit().putString("saved_chess_bot_id", bot.id).apply()

        _chessGame.value = ChessGameUiState(
            selectedBot = bot,
            position = ChessPosition.initial(),
            statusBannerCyrillic = "Нова партија против ${bot.emoji} ${bot.nameCyrillic}! Твој потез (Бели).",
            hasSavedResumeGame = false
        )
    }

    fun onChessGameSquareClick(square: Square) {
        val state = _chessGame.value
        // Clicks are ignored while the bot is thinking, after the game is over, or when it is not
        // White's turn.
        if (state.isBotThinking || state.outcome != GameOutcome.IN_PROGRESS || state.position.turn != PieceColor.WHITE) {
            return
        }

        val selected = state.selectedSquare
        val piece = state.position.pieceAt(square)

        if (selected != null && state.legalTargets.contains(square)) {
            val allLegalMoves = state.position.legalMovesFrom(selected)
            // A promoting pawn has several moves to the same square. The queen promotion, or the
            // plain non-promotion move, is taken first, and any move to that square is the
            // fallback.
            val move = allLegalMoves.firstOrNull { it.to == square && (it.promotion == null || it.promotion == PieceType.QUEEN) }
                ?: allLegalMoves.firstOrNull { it.to == square }
                ?: return

            val nextPosition = state.position.applyMove(move)
            val outcome = nextPosition.evaluateOutcome()
            val pieceMoved = state.position.pieceAt(move.from)

            // Game-ending moves skip the bot entirely.
            if (outcome != GameOutcome.IN_PROGRESS) {
                handleChessGameEnded(state, nextPosition, move, outcome)
                return
            }

            val statusMsg = if (nextPosition.isInCheck(PieceColor.BLACK)) {
                "ШАХ! ${move.humanLabelCyrillic(pieceMoved)} • ${state.selectedBot.nameCyrillic} размишља..."
            } else {
                "${state.selectedBot.emoji} ${state.selectedBot.nameCyrillic} размишља..."
            }

            // Every field except the last two counters is set; the unnamed nullable fields are cleared
            _chessGame.value = state.copy(
                state.selectedBot,
                nextPosition,
                state.positionHistory + state.position,
                null,
                null,
                emptySet(),
                move,
                outcome,
                true,
                null,
                null,
                statusMsg,
                hasSavedResumeGame = false
            )

            // The position is not saved here; it is saved only after the bot replies.
            triggerChessBotMove(nextPosition, state.selectedBot)
        } else if (piece != null && piece.color == PieceColor.WHITE) {
            // The destination squares of the piece's legal moves become legalTargets, which the
            // first branch checks on the next click.
            val moves = state.position.legalMovesFrom(square)
            // Selecting a piece also clears the nullable field that precedes the status message
            _chessGame.value = state.copy(
                state.selectedBot,
                state.position,
                state.positionHistory,
                square,
                state.component5(),
                moves.map { it.to }.toSet(),
                state.lastMove,
                state.outcome,
                state.isBotThinking,
                state.component10(),
                null
            )
        } else {
            // A click on an empty square, a black piece, or an illegal target drops the current
            // selection.
            _chessGame.value = state.copy(
                selectedSquare = null,
                legalTargets = emptySet()
            )
        }
    }

    private fun triggerChessBotMove(positionForBot: ChessPosition, bot: ChessBotProfile) {
        // Only one bot computation may be pending, and a new request cancels the old one.
        chessBotJob?.cancel()
        chessBotJob = viewModelScope.launch {
            // Waits 380 ms before computing. Cancellation during this wait stops the move from
            // ever being applied.
            delay(380)

            // The engine runs on the Default dispatcher, so the search is kept off the main
            // thread.
            val botMove = withContext(Dispatchers.Default) {
                ChessAiEngine.chooseBotMove(positionForBot, bot)
            }

            // The state is read after the computation finishes, so any changes made while the bot
            // was thinking are kept in the copy below.
            val currentState = _chessGame.value
            if (botMove == null) {
                // With no bot move, the outcome of the position the bot was given is passed on,
                // together with the player's last move.
                val fallbackOutcome = positionForBot.evaluateOutcome()
                handleChessGameEnded(currentState, positionForBot, currentState.lastMove, fallbackOutcome)
                return@launch
            }

            val nextPosition = positionForBot.applyMove(botMove)
            val outcome = nextPosition.evaluateOutcome()
            val pieceMoved = positionForBot.pieceAt(botMove.from)

            if (outcome != GameOutcome.IN_PROGRESS) {
                handleChessGameEnded(currentState, nextPosition, botMove, outcome)
            } else {
                // Only positions that continue are saved, and each of them has White to move, as
                // loadInitialChessGameState requires.
                saveOngoingChessGame(nextPosition, bot)
                val isWhiteInCheck = nextPosition.isInCheck(PieceColor.WHITE)
                val statusMsg = if (isWhiteInCheck) {
                    "⚠️ ШАХ! ${bot.nameCyrillic} одиграо ${botMove.humanLabelCyrillic(pieceMoved)}. Заштити Краља!"
                } else {
                    "${bot.emoji} ${bot.nameCyrillic}: ${botMove.humanLabelCyrillic(pieceMoved)} • Твој потез!"
                }

                // Reading the move from positionForBot keeps the history consistent: the bot's
                // starting position is appended, just as the player's branch appends its own
                // starting position.
                _chessGame.value = currentState.copy(
                    position = nextPosition,
                    positionHistory = currentState.positionHistory + positionForBot,
                    lastMove = botMove,
                    isBotThinking = false,
                    outcome = GameOutcome.IN_PROGRESS,
                    statusBannerCyrillic = statusMsg
                )
            }
        }
    }



    /**
     * The move's resulting position becomes current and the position before it joins the history,
     * so undo can still step back from a finished game.
     */
    private fun handleChessGameEnded(
        state: ChessGameUiState,
        finalPosition: ChessPosition,
        lastMove: ChessMove?,
        outcome: GameOutcome,
    ) {
        // The finished game is cleared so it is not offered for resuming.
        clearSavedChessGame()
        val status = when (outcome) {
            // Kept only so the when is exhaustive; the existing banner stays unchanged.
            GameOutcome.IN_PROGRESS -> state.statusBannerCyrillic
            GameOutcome.CHECKMATE_WHITE_WINS -> "🏆 ШАХ-МАТ! Победио/ла си ${state.selectedBot.nameCyrillic}! Освојено +${state.selectedBot.rewardCoins} новчића!"
            GameOutcome.CHECKMATE_BLACK_WINS -> "Шах-мат! ${state.selectedBot.nameCyrillic} је победио ову партију. Пробај поново!"
            GameOutcome.STALEMATE -> "🤝 Пат (реми)! Нико нема потез — одлична борба!"
            GameOutcome.DRAW_INSUFFICIENT_MATERIAL,
            GameOutcome.DRAW_FIFTY_MOVE,
            -> "🤝 Реми (нерешено)! Покушај поново да победиш!"
        }
        // The student is White, so only a White checkmate counts as a win and pays the bot's coins
        // and XP; draws and losses pay 0.
        val playerWon = outcome == GameOutcome.CHECKMATE_WHITE_WINS
        _chessGame.value = state.copy(
            position = finalPosition,
            positionHistory = state.positionHistory + state.position,
            selectedSquare = null,
            hintPieceSquare = null,
            legalTargets = emptySet(),
            lastMove = lastMove,
            outcome = outcome,
            isBotThinking = false,
            statusBannerCyrillic = status,
            rewardAwardedCoins = if (playerWon) state.selectedBot.rewardCoins else 0,
            rewardAwardedXp = if (playerWon) state.selectedBot.rewardXp else 0,
            teacherHint = null,
        )
        if (playerWon) {
            audioNarrator.playSuccessFanfare()
        }
        // Only checkmates are recorded; stalemate and the other draws skip the repository.
        if (outcome == GameOutcome.CHECKMATE_WHITE_WINS || outcome == GameOutcome.CHECKMATE_BLACK_WINS) {
            viewModelScope.launch {
                repository.recordChessGameResult(state.selectedBot, playerWon)
            }
        }
    }

    /**
     * Example: with history [P0 White to move, P1 Black to move] and current P2, P1 is removed,
     * and since it is Black's turn P0 is removed too, leaving P0 current and an empty history.
     */
    fun undoChessMove() {
        val currentState = _chessGame.value
        // Nothing to undo at the starting position.
        if (currentState.positionHistory.isEmpty()) return

        chessBotJob?.cancel()
        val updatedHistory = currentState.positionHistory.toMutableList()
        // Step back until it is White's turn again (or the history runs out).
        var undonePosition = updatedHistory.removeAt(updatedHistory.lastIndex)
        while (undonePosition.turn != PieceColor.WHITE && updatedHistory.isNotEmpty()) {
            undonePosition = updatedHistory.removeAt(updatedHistory.lastIndex)
        }

        // The standard starting position in FEN means the game is back at its start, so the saved
        // game is dropped instead of being saved.
        if (undonePosition.toFen() == ChessPosition.INITIAL_FEN) {
            clearSavedChessGame()
        } else {
            saveOngoingChessGame(undonePosition, currentState.selectedBot)
        }

        // Undo also reopens a finished game and takes back any rewards shown for it.
        _chessGame.value = currentState.copy(
            position = undonePosition,
            positionHistory = updatedHistory,
            selectedSquare = null,
            hintPieceSquare = null,
            legalTargets = emptySet(),
            lastMove = null,
            outcome = GameOutcome.IN_PROGRESS,
            isBotThinking = false,
            statusBannerCyrillic = "↩️ Потез је враћен! Пробај бољи потез (Бели).",
            rewardAwardedCoins = 0,
            rewardAwardedXp = 0,
            teacherHint = null,
        )
    }

    /**
     * The guards run before any coin is spent, so requests during the bot's turn, after the game
     * ended, or for a hint already shown cost nothing.
     */
    fun requestChessGameHint(tier: ChessHintTier) {
        val currentState = _chessGame.value
        if (currentState.isBotThinking || currentState.outcome != GameOutcome.IN_PROGRESS) return
        if (currentState.position.turn != PieceColor.WHITE) return
        if (tier == ChessHintTier.SMALL_PIECE && currentState.hintPieceSquare != null) return
        if (tier == ChessHintTier.GRANDMASTER_MOVE && currentState.teacherHint?.tier == ChessHintTier.GRANDMASTER_MOVE) {
            return
        }
        // The cost depends on the bot's level and the student's grade, both read at the time of
        // the request.
        val grade = _studentGrade.value
        val cost = when (tier) {
            ChessHintTier.SMALL_PIECE ->
                ChessHintPricing.smallHintCost(
                    currentState.selectedBot.aiLevel,
                    grade,
                )
            ChessHintTier.GRANDMASTER_MOVE ->
                ChessHintPricing.grandmasterHintCost(
                    currentState.selectedBot.aiLevel,
                    grade,
                )
        }
        viewModelScope.launch {
            val paid = repository.spendCoins(cost)
            if (!paid) {
                // The position is saved so the game can be resumed after the student leaves to
                // earn coins.
                saveOngoingChessGame(currentState.position, currentState.selectedBot)
                val walletCoins = profile.value?.coins ?: 0
                // missingCoins is at least 1: a cost of 10 with 4 coins gives 6, and a failed
                // payment with 12 coins still shows 1.
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    requiredCoins = cost,
                    currentCoins = walletCoins,
                    missingCoins = max(cost - walletCoins, 1),
                    hintTitleCyrillic = if (tier == ChessHintTier.SMALL_PIECE) "Мала помоћ (Којом фигуром да играм?)" else "Велемајсторски потез",
                    hasSavedMatch = true,
                )
                return@launch
            }
            // The search runs off the main thread on the snapshot taken at request time; a null
            // hint ends the request without changing state.
            val hint = withContext(Dispatchers.Default) {
                ChessAiEngine.computeTeacherHint(currentState.position)
            } ?: return@launch
            // Falls back to a generic word when no piece type is found at the hint's origin
            // square.
            val movedFigure = currentState.position.pieceAt(hint.move.from)?.type
                ?.nameCyrillic
                ?.replaceFirstChar { it.uppercase(Locale.ROOT) }
                ?: "Фигура"
            // The small hint only names the piece and its square; the grandmaster hint keeps the
            // computed move label and explanation.
            val styledHint = if (tier == ChessHintTier.SMALL_PIECE) {
                hint.copy(
                    moveLabelCyrillic = "Одиграј фигуром: $movedFigure на ${hint.move.from.toAlgebraic()}",
                    explanationCyrillic = "Погледај зелена поља за $movedFigure на ${hint.move.from.toAlgebraic()} и пронађи најјачи потез!",
                    tier = ChessHintTier.SMALL_PIECE,
                )
            } else {
                hint.copy(
                    tier = ChessHintTier.GRANDMASTER_MOVE,
                )
            }
            // Select the hinted piece and show its legal targets on the latest game state.
            _chessGame.value = _chessGame.value.copy(
                selectedSquare = hint.move.from,
                hintPieceSquare = hint.move.from,
                legalTargets = currentState.position.legalMovesFrom(hint.move.from).map { it.to }.toSet(),
                teacherHint = styledHint,
            )
            // Reads the label and the explanation together as one spoken sentence.
            audioNarrator.playVoice(
                null,
                styledHint.moveLabelCyrillic + ". " + styledHint.explanationCyrillic,
            )
        }
    }







    /** Plaća zatraženi hint; ako nema coina — InsufficientCoinsPrompt. */
    fun purchaseChessChallengeHint(
        challengeLevel: Int,
        tier: ChessHintTier,
        onGranted: () -> Unit
    ) {
        val grade = _studentGrade.value
        // The price depends on both the challenge level and the student's grade, read once before
        // the coroutine starts.
        val cost = when (tier) {
            ChessHintTier.SMALL_PIECE -> ChessHintPricing.smallHintCost(challengeLevel, grade)
            ChessHintTier.GRANDMASTER_MOVE -> ChessHintPricing.grandmasterHintCost(challengeLevel, grade)
        }
        viewModelScope.launch {
            // onGranted runs only when the repository reports the coins were actually spent;
            // nothing is charged on the other branch.
            val granted = repository.spendCoins(cost)
            if (granted) {
                onGranted()
            } else {
                val g = _chessGame.value
                // The FEN compared here is the standard starting position, so an untouched board
                // is not saved as an ongoing game.
                val saved = g.outcome == GameOutcome.IN_PROGRESS &&
                    g.position.toFen() != ChessPosition.INITIAL_FEN
                if (saved) {
                    saveOngoingChessGame(g.position, g.selectedBot)
                }
                val balance = profile.value?.coins ?: 0
                // The shortfall is never below 1. Cost 30 with balance 12 gives 18; a balance of
                // 40 whose spend still failed gives 1 rather than a negative number.
                val needed = (cost - balance).coerceAtLeast(1)
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    requiredCoins = cost,
                    currentCoins = balance,
                    missingCoins = needed,
                    hintTitleCyrillic = if (tier == ChessHintTier.SMALL_PIECE) {
                        "Мала помоћ (Којом фигуром да играм?)"
                    } else {
                        "Велемајсторски потез"
                    },
                    hasSavedMatch = saved
                )
            }
        }
    }

    fun dismissInsufficientCoinsPrompt() {
        _insufficientCoinsPrompt.value = null
    }

    /** Sačuvaj šahovsku partiju u toku i skoči na zadatke (kviz). */
    fun prepareJumpToTasksForCoins() {
        val g = _chessGame.value
        // Saves before switching to the quiz, so a game in progress survives the module change.
        if (g.outcome == GameOutcome.IN_PROGRESS &&
            g.position.toFen() != ChessPosition.INITIAL_FEN
        ) {
            saveOngoingChessGame(g.position, g.selectedBot)
        }
        _insufficientCoinsPrompt.value = null
        _selectedModule.value = AppModule.QUIZ
        selectGrade(_studentGrade.value)
    }

    fun openMojBroj(grade: Int = _studentGrade.value) {
        viewModelScope.launch {
            // Only the loading flag changes here; the rest of the state stays until the fetch and
            // ordering finish.
            _mojBrojState.value = _mojBrojState.value.copy(isLoadingFromSupabase = true)
            val supabasePoolAll = repository.fetchMojBrojChallenges(grade)
            val seenMap = repository.getSeenCountMapOnce()
            val rotationCategory = "moj_broj_$grade"
            // Unseen challenges come first, and the last-opened key for this grade's category is
            // passed so ordering can avoid repeating it.
            val supabasePool = orderUnseenFirstRandom(
                supabasePoolAll,
                { c -> ContentRotationKeys.mojBroj(c.id) },
                seenMap,
                getLastOpenedKey(rotationCategory)
            )
            // A challenge counts as fresh when its key is missing from the seen map or maps to 0.
            val freshUnseenMojCount = supabasePool.count { (seenMap[ContentRotationKeys.mojBroj(it.id)] ?: 0) == 0 }
            val firstChallenge = supabasePool.firstOrNull() ?: MojBrojEngine.generateSolvableChallenge(grade)

            // A new state object is built, so every field not named here takes the class default;
            // only streakCount is carried over.
            _mojBrojState.value = MojBrojUiState(
                isLoadingFromSupabase = false,
                currentChallenge = firstChallenge,
                supabasePool = supabasePool,
                unseenSupabaseCount = freshUnseenMojCount,
                streakCount = _mojBrojState.value.streakCount
            )
            // Generated fallback challenges are not marked, since only pooled ones take part in
            // rotation.
            if (firstChallenge.isFromSupabase) {
                markItemOpenedSuspend(ContentRotationKeys.mojBroj(firstChallenge.id), rotationCategory)
            }
        }
    }

    fun nextMojBrojChallenge() {
        // State and grade are captured before launching, so the pool reordered and the streak kept
        // are those at the time of the call.
        val currentState = _mojBrojState.value
        val currentGrade = _studentGrade.value
        val rotationCategory = "moj_broj_$currentGrade"
        viewModelScope.launch {
            val seenMap = repository.getSeenCountMapOnce()
            val ordered = orderUnseenFirstRandom(
                currentState.supabasePool,
                { c -> ContentRotationKeys.mojBroj(c.id) },
                seenMap,
                getLastOpenedKey(rotationCategory)
            )
            val freshUnseen = ordered.count { (seenMap[ContentRotationKeys.mojBroj(it.id)] ?: 0) == 0 }
            // An empty pool, for example when the fetch returned nothing, yields a fresh generated
            // challenge for the current grade.
            val nextChallenge = ordered.firstOrNull() ?: MojBrojEngine.generateSolvableChallenge(currentGrade)

            _mojBrojState.value = MojBrojUiState(
                isLoadingFromSupabase = false,
                currentChallenge = nextChallenge,
                supabasePool = ordered,
                unseenSupabaseCount = freshUnseen,
                streakCount = currentState.streakCount
            )
            if (nextChallenge.isFromSupabase) {
                markItemOpenedSuspend(ContentRotationKeys.mojBroj(nextChallenge.id), rotationCategory)
            }
        }
    }

    fun tapMojBrojNumberTile(tileIndex: Int) {
        val state = _mojBrojState.value
        if (state.isSubmitted) return
        // An index outside availableNumbers is ignored rather than throwing.
        val number = state.currentChallenge.availableNumbers.getOrNull(tileIndex) ?: return
        if (tileIndex in state.usedTileIndices) return

        val lastToken = state.tokens.lastOrNull()
        // A number may not directly follow another number or a closing parenthesis. For example,
        // tokens [3, +] accept a tile, while [3] or [(, 3, )] do not.
        if (lastToken is MojBrojToken.NumberTile) return
        if (lastToken is MojBrojToken.Operator && lastToken.symbol == ")") return

        // The tile index travels with the value, so the tile can be recognised as used afterwards.
        updateMojBrojTokens(state.tokens + MojBrojToken.NumberTile(tileIndex, number))
    }






    /**
     * Rejects operator taps that would break the token grammar instead of reporting an error. An
     * opening bracket cannot follow a number tile or ")", so tapping "(" after [3] does nothing.
     */
    fun tapMojBrojOperator(symbol: String) {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        val lastToken = current.tokens.lastOrNull()
        when (symbol) {
            "(" -> {
                if (lastToken is MojBrojToken.NumberTile || (lastToken is MojBrojToken.Operator && lastToken.symbol == ")")) {
                    return
                }
                updateMojBrojTokens(current.tokens + MojBrojToken.Operator("("))
            }
            ")" -> {
                // A closing bracket is accepted only while more "(" than ")" are present and the
                // last token is not an operator other than ")". For example, "( 3" has 1 open and
                // 0 closed and ends in a number, so ")" is appended; "( )" is refused.
                val openParensBalance = current.tokens.count { it is MojBrojToken.Operator && it.symbol == "(" }
                val closeParensBalance = current.tokens.count { it is MojBrojToken.Operator && it.symbol == ")" }
                if (openParensBalance <= closeParensBalance || lastToken == null || (lastToken is MojBrojToken.Operator && lastToken.symbol != ")")) {
                    return
                }
                updateMojBrojTokens(current.tokens + MojBrojToken.Operator(")"))
            }
            "+", "-", "*", "/" -> {
                // A binary operator needs an operand before it. An operator that directly follows
                // another binary operator replaces it, so "3 +" then "*" gives "3 *". After "(" or
                // on an empty list the tap is ignored.
                if (lastToken == null || (lastToken is MojBrojToken.Operator && lastToken.symbol != ")")) {
                    if (lastToken is MojBrojToken.Operator && lastToken.symbol in listOf("+", "-", "*", "/")) {
                        updateMojBrojTokens(current.tokens.dropLast(1) + MojBrojToken.Operator(symbol))
                    }
                    return
                }
                updateMojBrojTokens(current.tokens + MojBrojToken.Operator(symbol))
            }
        }
    }

    /**
     * Removes only the last token, then re-evaluates what remains.
     */
    fun backspaceMojBroj() {
        val current = _mojBrojState.value
        if (current.isSubmitted || current.tokens.isEmpty()) return
        updateMojBrojTokens(current.tokens.dropLast(1))
    }

    fun clearMojBrojExpression() {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        updateMojBrojTokens(emptyList())
    }

    /**
     * An empty list skips the engine and clears the value and error. Any other list is evaluated
     * in full on each edit, and only tokens, liveResult and liveMessage change.
     */
    private fun updateMojBrojTokens(newTokens: List<MojBrojToken>) {
        if (newTokens.isEmpty()) {
            _mojBrojState.value = _mojBrojState.value.copy(
                tokens = emptyList(),
                liveResult = null,
                liveMessage = null
            )
            return
        }
        val evalResult = MojBrojEngine.evaluateTokens(newTokens)
        when (evalResult) {
            is MojBrojEvalResult.Valid -> {
                _mojBrojState.value = _mojBrojState.value.copy(
                    tokens = newTokens,
                    liveResult = evalResult.value,
                    liveMessage = null
                )
            }
            is MojBrojEvalResult.Invalid -> {
                // When the current expression is invalid, show the engine's error message in Cyrillic
                _mojBrojState.value = _mojBrojState.value.copy(
                    tokens = newTokens,
                    liveResult = null,
                    liveMessage = evalResult.messageCyrillic
                )
            }
        }
    }

    fun purchaseMojBrojHint(tier: MojBrojHintTier) {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        // Returns early for a tier that is already unlocked, so it is never charged twice. After a
        // full-solution purchase, the first-step tier counts as unlocked too.
        if (tier == MojBrojHintTier.FIRST_STEP && current.firstStepHintUnlocked) return
        if (tier == MojBrojHintTier.FULL_SOLUTION && current.fullSolutionUnlocked) return

        val grade = _studentGrade.value
        // The cost is fixed from the grade before the coroutine starts.
        val costToSpend = when (tier) {
            MojBrojHintTier.FIRST_STEP -> MojBrojHintPricing.firstStepCost(grade)
            MojBrojHintTier.FULL_SOLUTION -> MojBrojHintPricing.fullSolutionCost(grade)
        }

        viewModelScope.launch {
            // The state is re-read after spendCoins returns, so token edits made while it ran are
            // kept.
            val success = repository.spendCoins(costToSpend)
            if (success) {
                when (tier) {
                    MojBrojHintTier.FIRST_STEP -> {
                        _mojBrojState.value = _mojBrojState.value.copy(firstStepHintUnlocked = true)
                    }
                    MojBrojHintTier.FULL_SOLUTION -> {
                        // Full solution includes first step unlocked as well
                        _mojBrojState.value = _mojBrojState.value.copy(
                            firstStepHintUnlocked = true,
                            fullSolutionUnlocked = true
                        )
                    }
                }
            } else {
                // A missing profile counts as 0 coins. With cost 30 and 12 coins the deficit is
                // 18. If the profile already shows enough coins while the spend failed, the
                // deficit is raised to 1.
                val currentCoins = profile.value?.coins ?: 0
                val deficit = (costToSpend - currentCoins).coerceAtLeast(1)
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    requiredCoins = costToSpend,
                    currentCoins = currentCoins,
                    missingCoins = deficit,
                    hintTitleCyrillic = if (tier == MojBrojHintTier.FIRST_STEP) "Први корак (Мој Број)" else "Цело решење (Мој Број)",
                    hasSavedMatch = false
                )
            }
        }
    }

    fun submitMojBrojExpression() {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        // Evaluates the current tokens again instead of trusting liveResult. Any non-Valid
        // result only shows its message; isSubmitted stays false, so the player can keep editing.
        val evalResult = MojBrojEngine.evaluateTokens(current.tokens)
        if (evalResult !is MojBrojEvalResult.Valid) {
            _mojBrojState.value = current.copy(
                liveMessage = (evalResult as MojBrojEvalResult.Invalid).messageCyrillic
            )
            return
        }
        val distance = MojBrojEngine.distanceFromTarget(evalResult.value, current.currentChallenge.targetNumber)
        // Either tier counts as hint use. The repository receives this flag and returns the coins
        // and XP awarded.
        val usedAnyHint = current.firstStepHintUnlocked || current.fullSolutionUnlocked

        viewModelScope.launch {
            val (coins, xp) = repository.recordMojBrojResult(
                challenge = current.currentChallenge,
                distance = distance,
                usedHint = usedAnyHint,
                alreadyCountedOnOpen = true
            )
            // The unseen counter drops only for challenges marked isFromSupabase and never goes
            // below 0.
            val newUnseenSupaCount = if (current.currentChallenge.isFromSupabase) {
                (current.unseenSupabaseCount - 1).coerceAtLeast(0)
            } else {
                current.unseenSupabaseCount
            }
            
            // The streak grows while results land within 5 of the target
            val updatedStreak = if (distance <= 5) {
                // The streak is based on the snapshot taken before the coroutine: a streak of 2
                // with distance 3 becomes 3, while distance 6 resets it to 0.
                current.streakCount + 1
            } else {
                0
            }

            // Celebration for a result within 5 of the target
            if (distance <= 5) {
                audioNarrator.playSuccessFanfare()
            }

            // Setting isSubmitted here locks editing, hints and resubmission for this challenge.
            _mojBrojState.value = _mojBrojState.value.copy(
                isSubmitted = true,
                submittedValue = evalResult.value,
                submittedDistance = distance,
                earnedCoins = coins,
                earnedXp = xp,
                unseenSupabaseCount = newUnseenSupaCount,
                streakCount = updatedStreak
            )
        }
    }

    /**
     * isLoadingFromSupabase is raised before the fetch and cleared only in the fresh state built below.
     */
    fun openAsocijacije(grade: Int = _studentGrade.value) {
        viewModelScope.launch {
            _asocijacijeState.value = _asocijacijeState.value.copy(isLoadingFromSupabase = true)
            val rawPuzzles = repository.fetchAsocijacije(grade)
            // Order the puzzles unseen-first, taking the seen counts and the
            // last opened puzzle of this grade's category into account.
            val seenMap = repository.getSeenCountMapOnce()
            // The category key is per grade; grade 3 gives "asoc_3". It is used both to look up
            // the last opened puzzle and to mark the newly opened one.
            val categoryKey = "asoc_$grade"
            val puzzles = orderUnseenFirstRandom(
                items = rawPuzzles,
                keyOf = { ContentRotationKeys.asocijacija(it.id) },
                seenCountMap = seenMap,
                lastOpenedKey = getLastOpenedKey(categoryKey)
            )

            // A puzzle counts as unseen when its key has no entry in seenMap or an entry of 0.
            val unseenCount = puzzles.count {
                (seenMap[ContentRotationKeys.asocijacija(it.id)] ?: 0) == 0
            }

            // Builds a new state instead of copying, which resets the index to 0 and every other
            // field to its default.
            _asocijacijeState.value = AsocijacijeUiState(
                isLoadingFromSupabase = false,
                puzzles = puzzles,
                currentIndex = 0,
                unseenCount = unseenCount
            )

            // Record the first puzzle as opened.
            puzzles.firstOrNull()?.let { first ->
                markItemOpenedSuspend(ContentRotationKeys.asocijacija(first.id), categoryKey)
            }
        }
    }

    /*
     * Runs the association puzzle screen, where each puzzle has a 4×4 grid of tiles, four column
     * answers and a final answer. All screen state lives in one MutableStateFlow of
     * AsocijacijeUiState, and each action replaces that value. Moving between puzzles rebuilds the
     * state and records the chosen puzzle as opened under a per-grade category. Revealing tiles,
     * choosing a guess target and typing change only the grid and input fields. A guess can be
     * submitted only after a target is chosen; a correct guess starts a coroutine that plays a sound,
     * asks the repository for rewards and then merges them into the newest state.
     */



    /**
     * Builds a new AsocijacijeUiState instead of copying, so opened cells, solved columns, guess
     * input, feedback and round totals go back to the constructor's defaults. An out-of-range
     * index is ignored; with 3 puzzles, index 3 changes nothing.
     */
    fun selectAsocijacijaIndex(index: Int) {
        val state = _asocijacijeState.value
        if (index >= 0 && index < state.puzzles.size) {
            val selectedPuzzle = state.puzzles[index]
            _asocijacijeState.value = AsocijacijeUiState(
                isLoadingFromSupabase = false,
                puzzles = state.puzzles,
                currentIndex = index,
                unseenCount = state.unseenCount
            )
            // The category joins the prefix and the grade, so grade 5 gives "asoc_5"; the same
            // form is built in nextAsocijacija.
            val cat = "asoc_${_studentGrade.value}"
            markItemOpened(ContentRotationKeys.asocijacija(selectedPuzzle.id), cat)
        }
    }

    fun nextAsocijacija() {
        val state = _asocijacijeState.value
        if (state.puzzles.isEmpty()) return
        
        // With 3 puzzles and currentIndex 2, nextIdx is 3, so the list is reordered instead of
        // simply advancing.
        val nextIdx = state.currentIndex + 1
        if (nextIdx < state.puzzles.size) {
            selectAsocijacijaIndex(nextIdx)
        } else {
            // Refresh and reorder the list
            viewModelScope.launch {
                val cat = "asoc_${_studentGrade.value}"
                // The same ContentRotationKeys.asocijacija key is used here and when marking items
                // opened, so seen counts line up with puzzle ids.
                val seenCounts = repository.getSeenCountMapOnce()
                val lastId = getLastOpenedKey(cat)
                val reordered = orderUnseenFirstRandom(
                    state.puzzles,
                    { ContentRotationKeys.asocijacija(it.id) },
                    seenCounts,
                    lastId
                )
                
                // A puzzle counts as unseen when its key is missing from seenCounts or maps to 0.
                val unseen = reordered.count { (seenCounts[ContentRotationKeys.asocijacija(it.id)] ?: 0) == 0 }
                
                // Starts the reordered list at index 0 with a fresh state, just as selecting an
                // index does.
                _asocijacijeState.value = AsocijacijeUiState(
                    isLoadingFromSupabase = false,
                    puzzles = reordered,
                    currentIndex = 0,
                    unseenCount = unseen
                )
                // The suspend variant is called here because this code already runs inside a
                // coroutine. The list was taken from the snapshot read before launch.
                reordered.firstOrNull()?.let { first ->
                    markItemOpenedSuspend(ContentRotationKeys.asocijacija(first.id), cat)
                }
            }
        }
    }

    fun revealAsocijacijaTile(columnIndex: Int, rowIndex: Int) {
        val state = _asocijacijeState.value
        if (state.isFinalSolved) return
        // Grid coordinates run from 0 to 3 on both axes. Taps outside the grid, on an already
        // opened cell, or after the final answer is solved change nothing.
        if (columnIndex !in 0..3 || rowIndex !in 0..3) return
        
        val cellKey = columnIndex to rowIndex
        if (cellKey in state.openedCells) return
        
        val newOpened = state.openedCells + cellKey
        _asocijacijeState.value = state.copy(
            openedCells = newOpened,
            feedbackMessage = null,
            isFeedbackError = false
        )
    }

    fun selectAsocijacijaGuessTarget(target: AsocijacijaGuessTarget?) {
        val state = _asocijacijeState.value
        if (state.isFinalSolved) return
        // A column that is already solved cannot be chosen again. The final answer stays
        // selectable until isFinalSolved is set.
        if (target is AsocijacijaGuessTarget.Column && target.columnIndex in state.solvedColumns) return
        _asocijacijeState.value = state.copy(
            activeGuessTarget = target,
            guessInput = "",
            feedbackMessage = null,
            isFeedbackError = false
        )
    }

    fun updateAsocijacijaGuessInput(value: String) {
        val state = _asocijacijeState.value
        _asocijacijeState.value = state.copy(
            guessInput = value,
            feedbackMessage = null,
            isFeedbackError = false
        )
    }

    fun submitAsocijacijaGuess() {
        val state = _asocijacijeState.value
        // Nothing happens until a target has been selected. A blank or whitespace-only guess is
        // rejected with the penalty flag and does not reach the matcher.
        val active = state.activeGuessTarget ?: return
        if (state.isFinalSolved) return
        val puzzle = state.currentPuzzle
        val guess = state.guessInput.trim()
        
        if (guess.isEmpty()) {
            _asocijacijeState.value = state.copy(
                feedbackMessage = "Упиши свој одговор пре провере!",
                isFeedbackError = true
            )
            return
        }

        when (active) {
            is AsocijacijaGuessTarget.Column -> {
                // An out-of-range column index returns without any feedback.
                val column = puzzle.columns.getOrNull(active.columnIndex) ?: return
                val isCorrect = AsocijacijeEngine.answersMatch(guess, column.solution, column.acceptedAliases)
                if (isCorrect) {
                    // Builds the four cells of the guessed column; column 2 gives (2,0), (2,1),
                    // (2,2) and (2,3).
                    val colCells = (0..3).map { rowIdx ->
                        active.columnIndex to rowIdx
                    }.toSet()
                    
                    viewModelScope.launch {
                        audioNarrator.playCheerfulBell()
                        // The reward is used as a pair: the first value is coins and the second is
                        // XP.
                        val reward = repository.awardAsocijacijaColumnBonus()
                        // The state is read again after the suspending calls, so changes made
                        // while they ran are kept instead of being overwritten by the earlier
                        // snapshot.
                        val current = _asocijacijeState.value
                        _asocijacijeState.value = current.copy(
                            openedCells = current.openedCells + colCells,
                            solvedColumns = current.solvedColumns + active.columnIndex,
                            activeGuessTarget = null,
                            guessInput = "",
                            feedbackMessage = "🎉 Браво! Колона ${column.labelCyrillic} је ${column.solution} (+${reward.first} новчића)!",
                            isFeedbackError = false,
                            totalEarnedCoinsThisRound = current.totalEarnedCoinsThisRound + reward.first,
                            totalEarnedXpThisRound = current.totalEarnedXpThisRound + reward.second
                        )
                    }
                } else {
                    // A wrong guess keeps the typed input and the active target, so the player can
                    // edit the answer.
                    _asocijacijeState.value = state.copy(
                        feedbackMessage = "Није баш то за колону ${column.labelCyrillic}. Отвори још неко поље или узми 💡 помоћ!",
                        isFeedbackError = true
                    )
                }
            }
            AsocijacijaGuessTarget.FinalSolution -> {
                val isCorrect = AsocijacijeEngine.answersMatch(guess, puzzle.finalSolution, puzzle.acceptedFinalAliases)
                if (isCorrect) {
                    // Counts the tiles still closed; with 10 opened, 6 goes to the repository. The
                    // floor at 0 stops the count from going negative.
                    val remainingCells = (16 - state.openedCells.size).coerceAtLeast(0)
                    // Solving the final answer opens all 16 cells and marks all four columns
                    // solved.
                    val finalOpened = (0..3).flatMap { col -> (0..3).map { row -> col to row } }.toSet()
                    val finalSolved = setOf(0, 1, 2, 3)
                    
                    viewModelScope.launch {
                        audioNarrator.playSuccessFanfare()
                        val rewards = repository.recordAsocijacijaCompletion(
                            puzzle,
                            remainingCells,
                            state.usedHintThisRound,
                            alreadyCountedOnOpen = true
                        )
                        val current = _asocijacijeState.value
                        // The progress entry is read after recordAsocijacijaCompletion returns.
                        // unseenCount drops by one only when timesSolved is 0 or missing, and
                        // never goes below 0.
                        val currentProgress = localProgressMap.value[puzzle.progressKey()]
                        val isFirstSolve = (currentProgress?.timesSolved ?: 0) == 0
                        
                        _asocijacijeState.value = current.copy(
                            isFinalSolved = true,
                            openedCells = finalOpened,
                            solvedColumns = finalSolved,
                            activeGuessTarget = null,
                            guessInput = "",
                            feedbackMessage = "🏆 БРАВО! Коначно решење је ${puzzle.finalSolution}! (+${rewards.first} новчића, +${rewards.second} XP)",
                            isFeedbackError = false,
                            unseenCount = if (isFirstSolve) (current.unseenCount - 1).coerceAtLeast(0) else current.unseenCount,
                            totalEarnedCoinsThisRound = current.totalEarnedCoinsThisRound + rewards.first,
                            totalEarnedXpThisRound = current.totalEarnedXpThisRound + rewards.second
                        )
                    }
                } else {
                    // Like a wrong column guess, this keeps the input and target and sets only the
                    // feedback and penalty flag.
                    _asocijacijeState.value = state.copy(
                        feedbackMessage = "Близу си, али то није коначно решење! Покушај да погодиш још коју колону или узми 💡 помоћ.",
                        isFeedbackError = true
                    )
                }
            }
        }
    }

    /**
     * Returns without spending once the final solution is solved. The price comes from the grade
     * read before launching, so a later grade change does not alter this charge.
     */
    fun purchaseAsocijacijaFirstLetterHint(target: AsocijacijaGuessTarget) {
        val state = _asocijacijeState.value
        if (state.isFinalSolved) return

        val grade = _studentGrade.value
        val costPerHint = AsocijacijaPricing.firstLetterHintCost(grade)

        viewModelScope.launch {
            val spent = repository.spendCoins(costPerHint)
            if (!spent) {
                // Not enough coins -> Show insufficient coins prompt with correct target
                val coins = profile.value?.coins ?: 0
                // Keeps the shortfall positive even when the balance read here already covers the
                // price: a price of 5 and a balance of 8 gives 1, not -3.
                val missingCoins = (costPerHint - coins).coerceAtLeast(1)
                val targetTitle = when (target) {
                    is AsocijacijaGuessTarget.Column -> {
                        // getOrNull gives null for an out-of-range index, so the label is left
                        // empty instead of throwing.
                        val column = state.currentPuzzle.columns.getOrNull(target.columnIndex)
                        "Отвори прво слово (Колона ${column?.labelCyrillic ?: ""})"
                    }
                    AsocijacijaGuessTarget.FinalSolution -> "Отвори прво слово (Коначно решење)"
                }
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    requiredCoins = costPerHint,
                    currentCoins = coins,
                    missingCoins = missingCoins,
                    hintTitleCyrillic = targetTitle,
                    hasSavedMatch = false
                )
                return@launch
            }

            // Purchased successfully. Update state:
            val latestState = _asocijacijeState.value
            // State is read again after the suspending spend so that changes made in the meantime
            // are not overwritten. A target with no entry counts from 0, so its first purchase
            // stores 1.
            val currentRevealed = latestState.revealedLettersByTarget[target] ?: 0
            val nextRevealed = currentRevealed + 1
            val newMap = latestState.revealedLettersByTarget + (target to nextRevealed)

            // Buying for FinalSolution also unlocks the final hint text, and once that flag is
            // true it stays true.
            _asocijacijeState.value = latestState.copy(
                feedbackMessage = "💡 Помоћ откључана! Погледај откривена слова испод.",
                isFeedbackError = false,
                revealedLettersByTarget = newMap,
                finalHintTextUnlocked = latestState.finalHintTextUnlocked || target == AsocijacijaGuessTarget.FinalSolution
            )
        }
    }
    /**
     * An empty list returns early with a zeroed week, which also keeps the rates below from
     * dividing by zero.
     */
    private fun buildParentReport(attempts: List<QuizAttemptEntity>): ParentReportUiState {
        if (attempts.isEmpty()) return ParentReportUiState(
            weeklyActivity = emptyWeekStats()
        )

        val totalAttempts = attempts.size
        val totalCorrect = attempts.count { it.isCorrect }
        // Percentages are truncated: 2 correct of 3 gives 66.
        val totalSuccessRate = (totalCorrect * 100f / totalAttempts).toInt()

        // Last 7 days
        val sevenDaysAgoTimestamp = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
        // The window is a rolling 7×24 hours before now, not seven calendar days.
        val last7DaysAttempts = attempts.filter { it.timestamp >= sevenDaysAgoTimestamp }

        // Subject Stats
        val subjectGroups = attempts.groupBy { it.subject }
        val subjectStats = subjectGroups.map { (subj, items) ->
            SubjectReportStat(
                subject = subj,
                totalAttempts = items.size,
                correctAttempts = items.count { it.isCorrect }
            )
        }.sortedByDescending { it.totalAttempts }

        // Weak Topics (success rate < 50%)
        val topicGroups = attempts.groupBy { it.topicId }
        // A topic is flagged when its truncated rate is under 50, so 1 of 3 (33) is flagged and 1
        // of 2 (50) is not. Title, grade and subject are taken from the group's first attempt, and
        // the list is sorted weakest first.
        val weakTopics = topicGroups.mapNotNull { (topicId, items) ->
            val sample = items.first()
            val correct = items.count { it.isCorrect }
            val successRate = (correct * 100f / items.size).toInt()
            if (successRate < 50) {
                WeakTopicAlert(
                    topicId = topicId,
                    topicTitle = sample.topicTitle,
                    grade = sample.grade,
                    subject = sample.subject,
                    accuracyPercent = successRate,
                    totalAttempts = items.size
                )
            } else null
        }.sortedBy { it.accuracyPercent }

        // 7-Day Activity stats
        val calendar = Calendar.getInstance()
        val dayCounts = IntArray(7) { 0 }
        last7DaysAttempts.forEach { attempt ->
            calendar.timeInMillis = attempt.timestamp
            var dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) // SUNDAY = 1, ..., SATURDAY = 7
            // For example, Monday 2 becomes 0, Saturday 7 becomes 5 and Sunday 1 becomes 6.
            // Because the window is rolling, attempts from today and from the same weekday a week
            // ago both land in one bucket.
            dayOfWeek = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - 2 // Monday = 0, ..., Sunday = 6
            if (dayOfWeek in 0..6) {
                dayCounts[dayOfWeek]++
            }
        }
        // This order must match the indices 0 to 6 produced by the mapping above.
        val dayNames = listOf("Пон", "Уто", "Сре", "Чет", "Пет", "Суб", "Нед")
        val activityStats = dayNames.mapIndexed { index, name ->
            DayActivityStat(name, dayCounts[index])
        }

        return ParentReportUiState(
            totalSolvedAllTime = totalAttempts,
            solvedThisWeek = last7DaysAttempts.size,
            overallAccuracyPercent = totalSuccessRate,
            subjectStats = subjectStats,
            weakTopics = weakTopics,
            weeklyActivity = activityStats
        )
    }

    /**
     * Uses the same labels and order as the report, all set to zero, so an empty report still
     * shows a full week.
     */
    private fun emptyWeekStats(): List<DayActivityStat> {
        val dayNames = listOf("Пон", "Уто", "Сре", "Чет", "Пет", "Суб", "Нед")
        return dayNames.map { DayActivityStat(it, 0) }
    }
}

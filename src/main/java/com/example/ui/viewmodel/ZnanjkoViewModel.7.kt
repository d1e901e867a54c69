/*
 * Holds the app's screen state as StateFlows, most of them seeded from the "znanjko_prefs"
 * SharedPreferences. Changes are written back through those prefs or through the repository. The
 * Klikerčić hub state (marbles, age group, stickers, dress-up) is read once at construction and
 * replaced with copies. Each of its mutating actions then persists all five stored fields in one
 * edit. Sound and music calls are forwarded to AudioNarrator and BackgroundMusicManager.
 * saveProfile chains the grade, age-group and hub setters before launching the repository write in
 * viewModelScope.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlatformHub
import com.example.data.repository.ZnanjkoRepository
import com.example.klikercic.DressUpItem
import com.example.klikercic.KlikercicAgeGroup
import com.example.klikercic.KlikercicCatalog
import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicTab
import com.example.mojbroj.MojBrojEngine
import com.example.util.AudioNarrator
import com.example.util.BackgroundMusicManager
import com.example.util.ContentRotationKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ZnanjkoRepository(application)
    private val prefs: SharedPreferences = application.getSharedPreferences("znanjko_prefs", Context.MODE_PRIVATE)
    private val audioNarrator = AudioNarrator(application)
    private val backgroundMusicManager = BackgroundMusicManager(application)

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block runs after
     * prefs exists but before the streak and quest flows below read their starting values; those
     * flows therefore see already-validated counters and a started quest.
     */
    init {
        // Validate and correct stored streak counters on start
        StreakManager.migrateAndValidateStreak(prefs)
        TreasureQuestManager.ensureStarted(prefs)
    }
    
    private var loadedGrade: Int = -1
    private var loadedSubjectKey: String? = null
    private var loadedTopicsKey: String? = null

    fun getAllStudents(): Flow<List<StudentProfile>> = repository.getAllStudents()

    // Two-Way Streak statuses
    private val _growthStreakState = MutableStateFlow(StreakManager.getGrowthStreakState(prefs))
    val growthStreakState: StateFlow<GrowthStreakState> = _growthStreakState

    private val _neonFireStreakState = MutableStateFlow(StreakManager.getNeonFireStreakState(prefs))
    val neonFireStreakState: StateFlow<NeonFireStreakState> = _neonFireStreakState

    // Daily Treasure Quest state
    private val _dailyTreasureQuest = MutableStateFlow(TreasureQuestManager.getCurrentQuestWithProgress(prefs))
    val dailyTreasureQuest: StateFlow<DailyTreasureQuest?> = _dailyTreasureQuest

    // Active intro animation
    private val _activeStreakGainAnimation = MutableStateFlow<StreakGainAnimation?>(null)
    val activeStreakGainAnimation: StateFlow<StreakGainAnimation?> = _activeStreakGainAnimation

    // Quick status flows
    val pendingSyncData: StateFlow<List<LocalAiData>> = repository.getPendingSyncData()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * These four flows are the repository's own StateFlow references, exposed directly, so their
     * values come straight from the repository.
     */
    val isSupabasePoolingActive: StateFlow<Boolean> = repository.isSupabasePoolingActive
    val supabasePoolingProgress: StateFlow<Float> = repository.supabasePoolingProgress
    val supabasePerQueryProgress: StateFlow<Float> = repository.supabasePerQueryProgress
    val supabasePoolingStatusText: StateFlow<String> = repository.supabasePoolingStatusText

    // User Student Grade
    private val _studentGrade = MutableStateFlow(prefs.getInt("student_grade", 5))
    val studentGrade: StateFlow<Int> = _studentGrade

    // Selected Grade
    private val _selectedGrade = MutableStateFlow(prefs.getInt("student_grade", 5))
    /**
     * Starts from the same stored grade as studentGrade, with a default of 5; setStudentGrade
     * passes its clamped value on to selectGrade.
     */
    val selectedGrade: StateFlow<Int> = _selectedGrade

    // Selected Subject
    private val _selectedSubject = MutableStateFlow("Matematika")
    /**
     * The subject is not read from prefs, so every new instance starts on "Matematika".
     */
    val selectedSubject: StateFlow<String> = _selectedSubject

    // Last opened items per rotation category
    private val _lastOpenedItems = MutableStateFlow<Map<String, String>>(
        prefs.all.filterKeys { ContentRotationKeys.isKnownLastOpenedStorageKey(it) }
            .mapNotNull { (key, value) ->
                (value as? String)?.let { key to it }
            }
            .toMap()
    )
    /**
     * Seeded from every stored preference whose key ContentRotationKeys recognises as a
     * last-opened key. Non-String values are dropped by the safe cast instead of throwing.
     */
    val lastOpenedItems: StateFlow<Map<String, String>> = _lastOpenedItems

    // Feedback message shown after a sync
    private val _syncFeedbackMessage = MutableStateFlow<String?>(null)
    val syncFeedbackMessage: StateFlow<String?> = _syncFeedbackMessage

    // Moj Broj mini-game
    private val _mojBrojState = MutableStateFlow(MojBrojUiState())
    val mojBrojState: StateFlow<MojBrojUiState> = _mojBrojState

    /** Active learning hub. */
    private val _activeHub = MutableStateFlow(PlatformHub.STUDENT)
    /**
     * The hub is not restored from prefs here; it starts as STUDENT until selectPlatformHub is
     * called.
     */
    val activeHub: StateFlow<PlatformHub> = _activeHub

    // Klikerčić young-student hub
    private val _klikercicState = MutableStateFlow(loadInitialKlikercicState())
    val klikercicState: StateFlow<KlikercicUiState> = _klikercicState

    private val _audioSettings = MutableStateFlow(
        AudioSettingsUiState(
            soundEffectsEnabled = prefs.getBoolean("sfx_enabled", true)
        )
    )
    val audioSettings: StateFlow<AudioSettingsUiState> = _audioSettings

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
     * Only these five fields are stored. The selected tab, the storybook and lastGrantedPack start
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
            storybookSceneIndex = sceneIndex,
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
        _klikercicState.value = _klikercicState.value.copy(storybookSceneIndex = index)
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
        if (state.marbles < 5) return

        val unlockedStickers = KlikercicCatalog.getAllStickers().filter { it.id !in state.collectedStickerIds }
        if (unlockedStickers.isNotEmpty()) {
            // With only one uncollected sticker left, take(2) yields a single sticker for the same
            // 5 marbles.
            val reward = unlockedStickers.shuffled().take(2)
            val next = state.copy(
                marbles = state.marbles - 5,
                collectedStickerIds = state.collectedStickerIds + reward.map { it.id },
                lastGrantedPack = reward,
            )
            _klikercicState.value = next
            persistKlikercicState(next)
            audioNarrator.playSuccessFanfare()
            // lastGrantedPack keeps the reward visible until dismissKlikercicOpenedPack clears it.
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
            lastGrantedPack = emptyList(),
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
            val sameSlotIds = KlikercicCatalog.getDressUpItems()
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
        val sameSlotIds = KlikercicCatalog.getDressUpItems()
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
                challenge = MojBrojEngine.generateSolvableChallenge(validGrade)
            )
        }
    }

}

/*
 * Holds the app's screen state as read-only flows and keeps per-category "last opened" keys in
 * shared preferences. Each open is also recorded through the repository. An update check compares
 * the remote version code with the running build and posts the result to the update flow, showing
 * status text only for manual checks. Audio URLs are gathered from Klikercic and chess content
 * into flat lists. Narration and background music are released when the view model is cleared.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.PlatformHub
import com.example.data.repository.ZnanjkoRepository
import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicTask
import com.example.ui.components.InsufficientCoinsPrompt
import com.example.util.AudioNarrator
import com.example.util.BackgroundMusicManager
import com.example.util.CURRENT_VERSION_CODE
import com.example.util.CURRENT_VERSION_NAME
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences
    private val backgroundMusicManager: BackgroundMusicManager
    private val audioNarrator: AudioNarrator
    private val repository: ZnanjkoRepository

    val isSyncingSupabase: StateFlow<Boolean>
    val syncFeedbackMessage: StateFlow<String>
    val quizSession: StateFlow<QuizSessionState>
    val remedialPlan: StateFlow<RemedialPlanState>
    val chessLessons: StateFlow<List<ChessLessonCard>>
    val chessChallenges: StateFlow<List<ChessChallengeItem>>
    val chessChallengeIndex: StateFlow<Int>
    val isLoadingChess: StateFlow<Boolean>
    val localProgressMap: StateFlow<Map<String, LocalQuestionProgressEntity>>
    val chessGame: StateFlow<ChessGameUiState>
    val insufficientCoinsPrompt: StateFlow<InsufficientCoinsPrompt>
    val mojBrojState: StateFlow<MojBrojUiState>
    private val _appUpdateState: MutableStateFlow<AppUpdateUiState>
    val appUpdateState: StateFlow<AppUpdateUiState>
    val asocijacijeState: StateFlow<AsocijacijeUiState>
    val activeHub: StateFlow<PlatformHub>
    val klikercicState: StateFlow<KlikercicUiState>
    val audioSettings: StateFlow<AudioSettingsUiState>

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
        lessons: List<com.example.chess.ChessLessonCard>,
        challenges: List<com.example.chess.ChessChallengeItem>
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

}

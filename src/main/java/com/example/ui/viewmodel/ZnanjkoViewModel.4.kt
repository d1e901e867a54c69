/*
 * Holds the app's screen state as MutableStateFlows and drives incremental content sync for the
 * selected grade. A sync call sets a busy flag and asks the repository for new data. On success it
 * gathers audio URLs from questions, Klikerčić lessons and tasks, and chess content, then
 * prefetches them on the IO dispatcher. It then shows a feedback message for a few seconds before
 * clearing the busy flag. Switching the platform hub saves the choice, changes the background
 * music, and starts a sync or a Klikerčić load depending on the hub.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.data.local.PlatformHub
import com.example.data.repository.ZnanjkoRepository
import com.example.util.AudioNarrator
import com.example.util.BackgroundMusicManager
import com.example.util.BgmTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences = application.getSharedPreferences("znanjko_prefs", Context.MODE_PRIVATE)
    private val repository = ZnanjkoRepository(application)
    private val backgroundMusicManager = BackgroundMusicManager(application)
    private val audioNarrator = AudioNarrator(application)

    /**
     * Falls back to grade 3 when no grade has been stored yet.
     */
    private val _studentGrade = MutableStateFlow(prefs.getInt("studentGrade", 3))
    private val _isSyncingSupabase = MutableStateFlow(false)
    private val _syncFeedbackMessage = MutableStateFlow<String?>(null)
    private val _chessLessons = MutableStateFlow<List<ChessLessonCard>>(emptyList())
    private val _chessChallenges = MutableStateFlow<List<ChessChallengeItem>>(emptyList())
    private val _activeHub = MutableStateFlow(PlatformHub.SCHOOL)
    private val _klikercicState = MutableStateFlow(KlikercicUiState())
    private val _audioSettings = MutableStateFlow(AudioSettingsUiState())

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
                    val allQuestions = repository.getAllQuestionAudioUrls()
                    allUrlsToDownload.addAll(allQuestions)
                    
                    // Add Klikerčić story narration audio URLs
                    val kViewModelState = _klikercicState.value
                    val klikercicUrls = collectKlikercicAudioUrls(kViewModelState.lessons, kViewModelState.tasks)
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
        _audioSettings.value = _audioSettings.value.copy(currentTrack = BgmTrack.forHub(hub))
        if (hub == PlatformHub.SCHOOL) {
            syncCurrentGradeIncremental(_studentGrade.value)
        } else if (hub == PlatformHub.KLIKERCIC) {
            // The first visit loads Klikerčić content. Later visits only rotate the active tab
            // with a reset. Hubs other than SCHOOL and KLIKERCIC only change the music and track.
            if (!_klikercicState.value.hasLoadedFromSupabase) {
                loadKlikercicFromSupabase()
            } else {
                rotateKlikercicActiveTab(reset = true)
            }
        }
    }

}

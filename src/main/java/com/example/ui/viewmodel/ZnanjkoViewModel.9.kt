/*
 * Holds the app's screen, quiz and chess state as read-only StateFlows, each backed by a private
 * mutable flow, and changes it through a repository and an audio narrator. A quiz runs in a fixed
 * order: selection edits and hint requests are accepted only while the current question is
 * unsubmitted, submitCurrentAnswer grades the answer and records it, and nextQuestion either
 * resets the per-question fields or ends the session. Every quiz action reads the current session
 * and writes back a copy rather than mutating it. The chess academy load fetches lessons and
 * challenges, puts unseen challenges first, and starts audio prefetching.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.data.local.QuestionType
import com.example.data.repository.ZnanjkoRepository
import com.example.util.AudioNarrator
import com.example.util.ContentRotationKeys
import com.example.util.SerbianScript
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backstack entry pairing an optional tab index with a screen name; the defaults give the home
 * screen with no tab.
 */
data class AppScreen(val tab: Int? = null, val screen: String = "home")

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ZnanjkoRepository(application)

    private val audioNarrator = AudioNarrator(application)

    // Navigation backstack
    private val _backstack = mutableListOf(AppScreen(tab = 0, screen = "home"))

    private val _currentTab = MutableStateFlow(0)
    val currentTab: StateFlow<Int> = _currentTab.asStateFlow()

    private val _screen = MutableStateFlow("home")
    val screen: StateFlow<String> = _screen.asStateFlow()

    // Loading & Progress states
    val currentUser: StateFlow<UserAccount?> = repository.currentUser
    /**
     * Starts true, so the UI treats the app as loading until something clears it.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _hints = MutableStateFlow<List<HintMessage>>(emptyList())
    val hints: StateFlow<List<HintMessage>> = _hints.asStateFlow()

    // Active selection / details
    private val _selectedTopic = MutableStateFlow<Topic?>(null)
    val selectedTopic: StateFlow<Topic?> = _selectedTopic.asStateFlow()

    private val _selectedSectionKey = MutableStateFlow<String?>(null)
    val selectedSectionKey: StateFlow<String?> = _selectedSectionKey.asStateFlow()

    private val _activeBossTopicId = MutableStateFlow<String?>(null)
    val activeBossTopicId: StateFlow<String?> = _activeBossTopicId.asStateFlow()

    private val _publishedBlogPost = MutableStateFlow<BlogPost?>(null)
    val publishedBlogPost: StateFlow<BlogPost?> = _publishedBlogPost.asStateFlow()

    private val _remoteTopics = MutableStateFlow<List<Topic>>(emptyList())

    // Quiz session state
    private val _quizSession = MutableStateFlow<QuizSessionState?>(null)
    val quizSession: StateFlow<QuizSessionState?> = _quizSession.asStateFlow()

    // Remedial plan for adaptive path
    private val _remedialPlan = MutableStateFlow<RemedialPlanState?>(null)
    val remedialPlan: StateFlow<RemedialPlanState?> = _remedialPlan.asStateFlow()

    val allUserAccounts: StateFlow<List<UserAccount>> = repository.allUserAccounts
    // Chess academy
    private val _chessLessons = MutableStateFlow<List<ChessLessonCard>>(emptyList())
    val chessLessons: StateFlow<List<ChessLessonCard>> = _chessLessons.asStateFlow()
    private val _chessChallenges = MutableStateFlow<List<ChessChallengeItem>>(emptyList())
    val chessChallenges: StateFlow<List<ChessChallengeItem>> = _chessChallenges.asStateFlow()
    /**
     * Position in chessChallenges; loadChessAcademy resets it to 0 whenever the list is replaced.
     */
    private val _chessChallengeIndex = MutableStateFlow(0)
    val chessChallengeIndex: StateFlow<Int> = _chessChallengeIndex.asStateFlow()
    /**
     * Guards loadChessAcademy against starting a second fetch while one is running.
     */
    private val _isLoadingChess = MutableStateFlow(false)
    val isLoadingChess: StateFlow<Boolean> = _isLoadingChess.asStateFlow()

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
                _quizSession.value = _quizSession.value?.copy(hintRevealed = true, errorMessage = null)
            } else {
                _quizSession.value = _quizSession.value?.copy(
                    errorMessage = "Немаш довољно новчића (потребно је 10 новчића). Реши задатак или картице да освојиш још!"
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
                sectionKey = session.sectionKey,
                question = q,
                isCorrect = correct,
                usedHint = session.hintRevealed,
                isDoublePoints = session.isDoublePoints,
                updateAdaptivePath = true
            )
            // isSubmitted is set only after the repository returns the XP and coins. The running
            // totals add to the values captured at the start of this call.
            _quizSession.value = _quizSession.value?.copy(
                isSubmitted = true,
                isCorrect = correct,
                lastXp = xp,
                lastCoins = coins,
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
                errorMessage = null,
                isSubmitted = false,
                isCorrect = false,
                lastXp = 0,
                lastCoins = 0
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
                    seenCounts = seen,
                    lastKey = getLastOpenedKey("chess_challenge")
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

}

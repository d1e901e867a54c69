/*
 * Runs the association puzzle screen, where each puzzle has a 4×4 grid of tiles, four column
 * answers and a final answer. All screen state lives in one MutableStateFlow of
 * AsocijacijeUiState, and each action replaces that value. Moving between puzzles rebuilds the
 * state and records the chosen puzzle as opened under a per-grade category. Revealing tiles,
 * choosing a guess target and typing change only the grid and input fields. A guess can be
 * submitted only after a target is chosen; a correct guess starts a coroutine that plays a sound,
 * asks the repository for rewards and then merges them into the newest state.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.asocijacije.AsocijacijeEngine
import com.example.data.repository.ZnanjkoRepository
import com.example.util.AudioNarrator
import com.example.util.ContentRotationKeys
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * These lateinit fields must be assigned before any method below runs, because every method
     * reads at least one of them and Kotlin throws on access before assignment.
     */
    private lateinit var repository: ZnanjkoRepository

    private lateinit var _studentGrade: MutableStateFlow<Int>

    private lateinit var audioNarrator: AudioNarrator

    private lateinit var _asocijacijeState: MutableStateFlow<AsocijacijeUiState>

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
                isLoading = false,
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
                    isLoading = false,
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
            showWrongAnswerPenalty = false
        )
    }

    fun selectAsocijacijaGuessTarget(target: AsocijacijaGuessTarget) {
        val state = _asocijacijeState.value
        if (state.isFinalSolved) return
        // A column that is already solved cannot be chosen again. The final answer stays
        // selectable until isFinalSolved is set.
        if (target is AsocijacijaGuessTarget.Column && target.columnIndex in state.solvedColumns) return
        _asocijacijeState.value = state.copy(
            activeGuessTarget = target,
            guessInput = "",
            feedbackMessage = null,
            showWrongAnswerPenalty = false
        )
    }

    fun updateAsocijacijaGuessInput(value: String) {
        val state = _asocijacijeState.value
        _asocijacijeState.value = state.copy(
            guessInput = value,
            feedbackMessage = null,
            showWrongAnswerPenalty = false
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
                showWrongAnswerPenalty = true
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
                            showWrongAnswerPenalty = false,
                            totalEarnedCoinsThisRound = current.totalEarnedCoinsThisRound + reward.first,
                            totalEarnedXpThisRound = current.totalEarnedXpThisRound + reward.second
                        )
                    }
                } else {
                    // A wrong guess keeps the typed input and the active target, so the player can
                    // edit the answer.
                    _asocijacijeState.value = state.copy(
                        feedbackMessage = "Није баш то за колону ${column.labelCyrillic}. Отвори још неко поље или узми 💡 помоћ!",
                        showWrongAnswerPenalty = true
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
                            state.usedHintThisRound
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
                            showWrongAnswerPenalty = false,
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
                        showWrongAnswerPenalty = true
                    )
                }
            }
        }
    }

}

/*
 * Holds one immutable snapshot of the Asocijacije screen: the puzzle list and current index,
 * opened cells and solved columns, the active guess target with its typed text, feedback,
 * per-target hint letters, and round rewards and hint use. currentPuzzle derives the shown puzzle
 * from puzzles and currentIndex.
 */
package com.example.ui.viewmodel

import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.asocijacije.AsocijacijaPuzzle
import com.example.asocijacije.AsocijacijeEngine

data class AsocijacijeUiState(
    val isLoadingFromSupabase: Boolean = false,

    // Polog asocijacija
    val puzzles: List<AsocijacijaPuzzle> = AsocijacijeEngine.preloadedPuzzles(),
    val currentIndex: Int = 0,
    val unseenCount: Int = AsocijacijeEngine.preloadedPuzzles().size,

    // Stanje trenutne asocijacije
    val openedCells: Set<Pair<Int, Int>> = emptySet(),
    val solvedColumns: Set<Int> = emptySet(),
    val isFinalSolved: Boolean = false,

    // Guess target and its entered text
    val activeGuessTarget: AsocijacijaGuessTarget? = null,
    val guessInput: String = "",

    // Feedback shown for the last guess
    val feedbackMessage: String? = null,
    val isFeedbackError: Boolean = false,

    // Revealed hint letters per guess target
    val revealedLettersByTarget: Map<AsocijacijaGuessTarget, Int> = emptyMap(),
    val finalHintTextUnlocked: Boolean = false,

    // Rewards earned in the current round
    val totalEarnedCoinsThisRound: Int = 0,
    val totalEarnedXpThisRound: Int = 0,

    // Whether a hint has been used in the current round
    val usedHintThisRound: Boolean = false
) {
    /**
     * An out-of-range index, such as 5 with three puzzles or any index on an empty list, falls
     * back to the first preloaded puzzle.
     */
    val currentPuzzle: AsocijacijaPuzzle
        get() = if (currentIndex in puzzles.indices) puzzles[currentIndex] else AsocijacijeEngine.preloadedPuzzles().first()
}

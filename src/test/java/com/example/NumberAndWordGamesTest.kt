/*
 * Plays Moj broj and Asocijacije through ZnanjkoViewModel with a saved profile, so coin changes
 * can be checked on the stored profile against its starting 100. Each game waits for its Supabase
 * load to finish before the current challenge or puzzle is read.
 */
package com.example

import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.mojbroj.MojBrojHintTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class NumberAndWordGamesTest {

    @Test
    fun mojBrojScoresAnExpressionSellsAHintAndMovesOn() = RunningApp().withProfile().use { app ->
        val m = app.model
        m.openMojBroj()
        app.awaitUntil("the challenge") { !m.mojBrojState.value.isLoadingFromSupabase }
        m.purchaseMojBrojHint(MojBrojHintTier.FIRST_STEP)
        app.awaitUntil("the hint") { m.mojBrojState.value.firstStepHintUnlocked }
        // Any paid hint leaves fewer than the starting 100 coins.
        assertTrue(app.storedProfile()!!.coins < 100)

        val challenge = m.mojBrojState.value.currentChallenge
        m.tapMojBrojNumberTile(0)
        m.tapMojBrojOperator("+")
        m.tapMojBrojNumberTile(1)
        val expected = challenge.availableNumbers[0] + challenge.availableNumbers[1]
        // The live result is the sum of the first two tiles, e.g. 4 and 7 give 11.
        assertEquals(expected, m.mojBrojState.value.liveResult)
        m.submitMojBrojExpression()
        app.awaitUntil("the score") { m.mojBrojState.value.isSubmitted }
        assertEquals(expected, m.mojBrojState.value.submittedValue)
        // The distance is the absolute gap to the target: a result of 11 against a target of 100
        // gives 89.
        assertEquals(abs(challenge.targetNumber - expected), m.mojBrojState.value.submittedDistance)

        m.nextMojBrojChallenge()
        app.awaitUntil("the next challenge") { !m.mojBrojState.value.isSubmitted }
        // Moving on clears both the submission and the entered tokens.
        assertTrue(m.mojBrojState.value.tokens.isEmpty())
    }

    @Test
    fun asocijacijeOpensTilesAndSolvesAColumnAndTheFinalAnswer() = RunningApp().withProfile().use { app ->
        val m = app.model
        m.openAsocijacije()
        app.awaitUntil("the puzzles") { !m.asocijacijeState.value.isLoadingFromSupabase && m.asocijacijeState.value.puzzles.isNotEmpty() }
        val puzzle = m.asocijacijeState.value.currentPuzzle
        m.revealAsocijacijaTile(0, 0)
        assertTrue((0 to 0) in m.asocijacijeState.value.openedCells)

        m.selectAsocijacijaGuessTarget(AsocijacijaGuessTarget.Column(0))
        // A wrong column guess raises the error feedback and leaves the column unsolved.
        m.updateAsocijacijaGuessInput("погрешно")
        m.submitAsocijacijaGuess()
        app.awaitUntil("the wrong guess") { m.asocijacijeState.value.isFeedbackError }
        assertFalse(0 in m.asocijacijeState.value.solvedColumns)

        // The column is chosen again before the correct guess is entered.
        m.selectAsocijacijaGuessTarget(AsocijacijaGuessTarget.Column(0))
        m.updateAsocijacijaGuessInput(puzzle.columns[0].solution)
        m.submitAsocijacijaGuess()
        app.awaitUntil("the solved column") { 0 in m.asocijacijeState.value.solvedColumns }

        m.selectAsocijacijaGuessTarget(AsocijacijaGuessTarget.FinalSolution)
        m.updateAsocijacijaGuessInput(puzzle.finalSolution)
        m.submitAsocijacijaGuess()
        // Solving the final answer must also pay coins this round, and those coins then reach the
        // stored profile.
        app.awaitUntil("the solved puzzle") { m.asocijacijeState.value.isFinalSolved && m.asocijacijeState.value.totalEarnedCoinsThisRound > 0 }
        app.awaitUntil("the rewards") { app.storedProfile()!!.coins > 100 }

        m.nextAsocijacija()
        app.awaitUntil("the next puzzle") { !m.asocijacijeState.value.isFinalSolved }
        // The next puzzle must differ by id, not just reset the solved flag.
        assertNotEquals(puzzle.id, m.asocijacijeState.value.currentPuzzle.id)
    }
}

/*
 * Exercises chess through ZnanjkoViewModel directly rather than the screen: the academy's lessons
 * and challenges, a game against a bot, and hint sales priced by ChessHintPricing. Each test
 * builds its own RunningApp. The first two tests save a profile so hints are paid from the 100
 * starting coins, while the last saves none and so hits the insufficient-coins prompt.
 */
package com.example

import com.example.chess.ChessBotProfile
import com.example.chess.ChessHintPricing
import com.example.chess.ChessHintTier
import com.example.chess.ChessPosition
import com.example.chess.PieceColor
import com.example.chess.Square
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChessTest {

    @Test
    fun academyLoadsLessonsAndChallengesAndSellsAChallengeHint() = RunningApp().withProfile().use { app ->
        val m = app.model
        m.loadChessAcademy()
        // More than one challenge must be loaded because the test then moves to index 1.
        app.awaitUntil("the curriculum") { m.chessChallenges.value.size > 1 && !m.isLoadingChess.value }
        assertTrue(m.chessLessons.value.isNotEmpty())
        m.nextChessChallenge()
        assertEquals(1, m.chessChallengeIndex.value)
        var granted = false
        // The callback only sets the flag that the wait below polls.
        m.purchaseChessChallengeHint(1, ChessHintTier.SMALL_PIECE) { granted = true }
        app.awaitUntil("the hint") { granted }
        assertEquals(100 - ChessHintPricing.smallHintCost(1, 3), app.storedProfile()!!.coins)
    }

    @Test
    fun aGameAgainstTheBotTakesMovesHintsAndUndo() = RunningApp().withProfile().use { app ->
        val m = app.model
        m.selectChessBot(ChessBotProfile.CHICK_PIONKO)
        m.onChessGameSquareClick(Square.fromAlgebraic("e2")!!)
        assertTrue(Square.fromAlgebraic("e4") in m.chessGame.value.legalTargets)
        m.onChessGameSquareClick(Square.fromAlgebraic("e4")!!)
        // The bot's reply counts as done once it stops thinking and the turn is back with White.
        app.awaitUntil("the bot's reply") { !m.chessGame.value.isBotThinking && m.chessGame.value.position.turn == PieceColor.WHITE }
        assertNotNull(m.chessGame.value.lastMove)

        m.requestChessGameHint(ChessHintTier.SMALL_PIECE)
        app.awaitUntil("the hint") { m.chessGame.value.hintPieceSquare != null }
        assertEquals(100 - ChessHintPricing.smallHintCost(ChessBotProfile.CHICK_PIONKO.aiLevel, 3), app.storedProfile()!!.coins)

        m.undoChessMove()
        // One undo after the bot's reply restores the initial position, so it takes back both the
        // student's move and the reply.
        assertEquals(ChessPosition.initial().toFen(), m.chessGame.value.position.toFen())
    }

    @Test
    fun aHintTheStudentCannotPayForRaisesTheInsufficientCoinsPrompt() = RunningApp().use { app ->
        val m = app.model
        m.selectChessBot(ChessBotProfile.OWL_GRANDMASTER)
        m.requestChessGameHint(ChessHintTier.GRANDMASTER_MOVE)
        app.awaitUntil("the prompt") { m.insufficientCoinsPrompt.value != null }
        val prompt = m.insufficientCoinsPrompt.value!!
        assertEquals(ChessHintPricing.grandmasterHintCost(ChessBotProfile.OWL_GRANDMASTER.aiLevel, 3), prompt.requiredCoins)
        // With no saved profile the missing amount equals the full price, so nothing already held
        // counts toward it.
        assertEquals(prompt.requiredCoins, prompt.missingCoins)
        m.dismissInsufficientCoinsPrompt()
        assertEquals(null, m.insufficientCoinsPrompt.value)
    }
}

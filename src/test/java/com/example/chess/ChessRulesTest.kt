/*
 * Checks the chess rules engine on move generation, FEN round-trips, castling, promotion, en
 * passant, checkmate and the strongest bot's choice. Positions are built from FEN and moves given
 * in UCI notation. applyUciMove returns the new position paired with the resolved move, or null
 * when the move is illegal.
 */
package com.example.chess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessRulesTest {

    @Test
    fun openingHasTwentyMovesAndFenSurvivesAMove() {
        val start = ChessPosition.initial()
        assertEquals(20, start.generateLegalMoves().size)
        val (after, move) = start.applyUciMove("e2e4")!!
        assertEquals(Square.fromAlgebraic("e4"), move.to)
        // After the double push, the en passant square e3 is recorded, black is to move, and the
        // counters stay at 0 and 1.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", after.toFen())
        assertEquals(after, ChessPosition.fromFen(after.toFen()))
        // A pawn cannot advance three squares, so the move comes back null.
        assertNull(start.applyUciMove("e2e5"))
    }

    @Test
    fun castlingMovesTheRookAndDropsTheRights() {
        val position = ChessPosition.fromFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1")
        val (castled, move) = position.applyUciMove("e1g1")!!
        assertTrue(move.isCastleKingside)
        assertEquals(ChessPiece(PieceType.ROOK, PieceColor.WHITE), castled.pieceAt(Square.fromAlgebraic("f1")!!))
        // Once white has castled, only black's rights kq remain.
        assertTrue(castled.toFen().contains(" kq "))
        // A rook under attack on its way (f1 by the black rook on f8) forbids castling that side.
        val blocked = ChessPosition.fromFen("5r2/8/8/8/8/8/8/R3K2R w KQ - 0 1")
        assertNull(blocked.applyUciMove("e1g1"))
        assertNotNull(blocked.applyUciMove("e1c1"))
    }

    @Test
    fun promotionEnPassantAndCheckmateAreRecognised() {
        val promoted = ChessPosition.fromFen("8/4P3/8/8/8/8/k7/4K3 w - - 0 1").applyUciMove("e7e8q")!!.first
        assertEquals(ChessPiece(PieceType.QUEEN, PieceColor.WHITE), promoted.pieceAt(Square.fromAlgebraic("e8")!!))
        val (ep, epMove) = ChessPosition.fromFen("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1").applyUciMove("e5d6")!!
        assertTrue(epMove.isEnPassant)
        assertNull(ep.pieceAt(Square.fromAlgebraic("d5")!!))
        // Fool's mate: after f3 and g4 by white, Qh4 mates.
        val mated = ChessPosition.fromFen("rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq - 0 2").applyUciMove("d8h4")!!.first
        assertTrue(mated.isInCheck())
        assertEquals(GameOutcome.CHECKMATE_BLACK_WINS, mated.evaluateOutcome())
        assertFalse(ChessPosition.initial().isInCheck())
    }

    @Test
    fun grandmasterBotTakesAMateInOne() {
        // The rook reaches a8, and black's own pawns on f7, g7 and h7 leave the king no escape.
        val position = ChessPosition.fromFen("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1")
        val move = ChessAiEngine.chooseBotMove(position, ChessBotProfile.OWL_GRANDMASTER)!!
        assertEquals("a1a8", move.toUci())
    }
}

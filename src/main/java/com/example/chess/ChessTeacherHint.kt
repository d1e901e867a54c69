/*
 * Pairs a suggested move with a Cyrillic label and explanation; the tier defaults to
 * GRANDMASTER_MOVE.
 */
package com.example.chess

data class ChessTeacherHint(
    val move: ChessMove,
    val moveLabelCyrillic: String,
    val explanationCyrillic: String,
    val tier: ChessHintTier = ChessHintTier.GRANDMASTER_MOVE
)

/*
 * Which castling moves each side still has; all four are allowed at the start of a game.
 */
package com.example.chess

data class CastlingRights(
    val whiteKingside: Boolean = true,
    val whiteQueenside: Boolean = true,
    val blackKingside: Boolean = true,
    val blackQueenside: Boolean = true,
) {
    /** The FEN castling field, such as "KQkq", or "-" when no right is left. */
    fun toFen(): String = buildString {
        if (whiteKingside) append('K')
        if (whiteQueenside) append('Q')
        if (blackKingside) append('k')
        if (blackQueenside) append('q')
    }.ifEmpty { "-" }
}

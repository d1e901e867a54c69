/*
 * A piece on the board: its kind and colour, written in FEN as the kind's letter, uppercase for
 * White and lowercase for Black.
 */
package com.example.chess

data class ChessPiece(val type: PieceType, val color: PieceColor) {
    fun toFenChar(): Char =
        if (color == PieceColor.WHITE) type.fenCharUpper else type.fenCharUpper.lowercaseChar()

    companion object {
        /** Returns null for a character that names no piece. */
        fun fromFenChar(c: Char): ChessPiece? {
            val type = PieceType.entries.find { it.fenCharUpper == c.uppercaseChar() } ?: return null
            return ChessPiece(type, if (c.isUpperCase()) PieceColor.WHITE else PieceColor.BLACK)
        }
    }
}

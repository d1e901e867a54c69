/*
 * Gives each piece kind its uppercase FEN letter, a material value (pawn 100, king 20000) and a
 * Cyrillic name.
 */
package com.example.chess

enum class PieceType(val fenCharUpper: Char, val valueCp: Int, val nameCyrillic: String) {
    PAWN('P', 100, "пешак"),
    KNIGHT('N', 320, "скакач"),
    BISHOP('B', 330, "ловац"),
    ROOK('R', 500, "топ"),
    QUEEN('Q', 900, "краљица"),
    KING('K', 20000, "краљ")
}

/*
 * One move from one square to another, with what it captures and whether it castles, takes en
 * passant or promotes.
 */
package com.example.chess

data class ChessMove(
    val from: Square,
    val to: Square,
    val promotion: PieceType? = null,
    val capturedPiece: ChessPiece? = null,
    val isCastleKingside: Boolean = false,
    val isCastleQueenside: Boolean = false,
    val isEnPassant: Boolean = false,
) {
    /** UCI text such as "e2e4", with the promotion letter appended, as in "e7e8q". */
    fun toUci(): String =
        from.toAlgebraic() + to.toAlgebraic() + (promotion?.fenCharUpper?.lowercaseChar()?.toString() ?: "")

    /** Compares the squares; a promotion letter in [uci] must name this move's promotion. */
    fun matchesUci(uci: String): Boolean {
        val u = uci.trim().lowercase()
        if (u.length < 4 || u.substring(0, 4) != toUci().substring(0, 4)) return false
        return u.length == 4 || promotion?.fenCharUpper?.lowercaseChar() == u[4]
    }

    /** A label for the player, such as "скакач g1→f3", "рокада" or "пешак e7→e8 (краљица)". */
    fun humanLabelCyrillic(piece: ChessPiece?): String {
        if (isCastleKingside) return "мала рокада"
        if (isCastleQueenside) return "велика рокада"
        val name = piece?.type?.nameCyrillic ?: "фигура"
        val capture = capturedPiece?.let { " узима ${it.type.nameCyrillic}" } ?: ""
        val promoted = promotion?.let { " (${it.nameCyrillic})" } ?: ""
        return "$name ${from.toAlgebraic()}→${to.toAlgebraic()}$capture$promoted"
    }
}

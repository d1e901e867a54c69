/*
 * Represents a board cell by row and column and converts it to and from algebraic text such as
 * "e4", using the row-to-rank mapping below.
 */
package com.example.chess

// Board coordinates: row 0 = 8th rank (top, black side in standard view), row 7 = 1st rank (bottom, white side).
// col 0 = 'a', col 7 = 'h'.
data class Square(val row: Int, val col: Int) {
    val isValid: Boolean get() = row in 0..7 && col in 0..7

    fun toAlgebraic(): String {
        val file = 'a' + col
        val rankNumber = 8 - row
        return "$file$rankNumber"
    }

    companion object {
        fun fromAlgebraic(str: String): Square? {
            val clean = str.trim().lowercase()
            if (clean.length != 2) return null
            val file = clean[0] - 'a'
            // For "e4", file is 4 and row is 8 - 4 = 4. Letters past 'h' or digits outside 1–8
            // give coordinates outside 0..7, so the result is null.
            val rank = 8 - (clean[1] - '0')
            val sq = Square(rank, file)
            return if (sq.isValid) sq else null
        }
    }
}

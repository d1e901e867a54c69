/*
 * Prices hints from the bot's level, clamped to 1–3, and the grade, clamped to 1–8. The
 * grandmaster hint always costs exactly double: level 3 with grade 8 gives 70 against 140.
 */
package com.example.chess

object ChessHintPricing {
    fun smallHintCost(aiLevel: Int, studentGrade: Int): Int =
        (aiLevel.coerceIn(1, 3) * 10) + (studentGrade.coerceIn(1, 8) * 5)

    fun grandmasterHintCost(aiLevel: Int, studentGrade: Int): Int =
        (aiLevel.coerceIn(1, 3) * 20) + (studentGrade.coerceIn(1, 8) * 10)
}

/*
 * Fixed coin and XP rewards, plus a grade-scaled hint price.
 */
package com.example.asocijacije

object AsocijacijaPricing {
    const val FINAL_SOLVE_BASE_COINS = 40
    const val FINAL_SOLVE_BASE_XP = 50
    const val COLUMN_SOLVE_COINS = 10
    const val COLUMN_SOLVE_XP = 15
    const val UNOPENED_TILE_BONUS_COINS = 2

    /**
     * Grade is clamped to 1..8, so the cost spans 12 to 26; grade 3 costs 16, grade 0 costs 12.
     */
    fun firstLetterHintCost(grade: Int): Int =
        10 + 2 * grade.coerceIn(1, 8)
}

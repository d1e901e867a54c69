/*
 * Prices the two hint kinds by grade, linearly.
 */
package com.example.mojbroj

object MojBrojHintPricing {
    /** Cost of the first-step hint; [grade] is clamped to 1–8. */
    fun firstStepCost(grade: Int): Int {
        val g = grade.coerceIn(1, 8)
        // For grade 3 this is 10 + 9 = 19; grade 12 is priced as 8, giving 34.
        return 10 + 3 * g
    }

    /** Cost of the full solution — higher than the first-step hint. */
    fun fullSolutionCost(grade: Int): Int {
        val g = grade.coerceIn(1, 8)
        // For grade 3 this is 20 + 18 = 38, always double the first-step cost.
        return 20 + 6 * g
    }
}

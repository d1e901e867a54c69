/*
 * Holds one puzzle: reach targetNumber using availableNumbers, with a hint, an exact expression
 * and an explanation.
 */
package com.example.mojbroj

data class MojBrojChallenge(
    val id: String,
    val grade: Int,
    val targetNumber: Int,
    val availableNumbers: List<Int>,
    val firstStepHint: String,
    val exactExpression: String,
    val explanation: String,
    val difficulty: Int = 2,
    val isFromSupabase: Boolean = false
) {
    /**
     * For example, id "7" gives "moj_broj_7".
     */
    fun progressKey(): String = "moj_broj_$id"
}

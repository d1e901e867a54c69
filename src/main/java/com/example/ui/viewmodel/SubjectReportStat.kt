/*
 * Per-subject tally of total and correct attempts.
 */
package com.example.ui.viewmodel

data class SubjectReportStat(
    val subject: String,
    val totalAttempts: Int,
    val correctAttempts: Int
) {
    /**
     * Truncates toward zero, so 2 correct of 3 gives 66; zero attempts yields 0 instead of
     * dividing.
     */
    val accuracyPercent: Int
        get() = if (totalAttempts == 0) 0 else (correctAttempts * 100f / totalAttempts).toInt()
}

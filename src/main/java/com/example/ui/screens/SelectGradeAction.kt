/*
 * Binds one grade to a callback, so invoking it reports that grade.
 */
package com.example.ui.screens

private class SelectGradeAction(
    private val onSelectGrade: (Int) -> Unit,
    private val grade: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectGrade(grade)
    }
}

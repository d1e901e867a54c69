/*
 * Wraps selectGrade as an (Int) -> Unit function and passes the grade unchanged, with no range
 * check here.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SelectGrade(private val viewModel: ZnanjkoViewModel) : (Int) -> Unit {
    override fun invoke(grade: Int) {
        viewModel.selectGrade(grade)
    }
}

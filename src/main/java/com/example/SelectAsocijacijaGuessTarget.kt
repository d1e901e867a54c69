/*
 * Wraps selectAsocijacijaGuessTarget as a function that takes a nullable AsocijacijaGuessTarget,
 * which is passed to the view model with no null check here.
 */
package com.example

import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.ui.viewmodel.ZnanjkoViewModel

class SelectAsocijacijaGuessTarget(private val viewModel: ZnanjkoViewModel) : (AsocijacijaGuessTarget?) -> Unit {
    override fun invoke(target: AsocijacijaGuessTarget?) {
        viewModel.selectAsocijacijaGuessTarget(target)
    }
}

/*
 * Wraps submitAsocijacijaGuess as a no-argument function, so each invoke makes one view model
 * call.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SubmitAsocijacijaGuess(private val viewModel: ZnanjkoViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitAsocijacijaGuess()
    }
}

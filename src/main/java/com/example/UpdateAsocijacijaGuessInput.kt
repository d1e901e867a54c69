/*
 * Wraps updateAsocijacijaGuessInput as a (String) -> Unit function and hands each input string to
 * the view model unchanged.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class UpdateAsocijacijaGuessInput(private val viewModel: ZnanjkoViewModel) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.updateAsocijacijaGuessInput(input)
    }
}

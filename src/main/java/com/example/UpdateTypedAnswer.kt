/*
 * Wraps updateTypedAnswer as a (String) -> Unit function and passes each answer string unchanged
 * to the view model.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class UpdateTypedAnswer(private val viewModel: ZnanjkoViewModel) : (String) -> Unit {
    override fun invoke(answer: String) {
        viewModel.updateTypedAnswer(answer)
    }
}

/*
 * Wraps selectSubject as a (String) -> Unit function and forwards the subject string unchanged to
 * the view model.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SelectSubject(private val viewModel: ZnanjkoViewModel) : (String) -> Unit {
    override fun invoke(subject: String) {
        viewModel.selectSubject(subject)
    }
}

/*
 * Wraps toggleScriptMode as a no-argument function that calls the view model once per invoke.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class ToggleScriptMode(private val viewModel: ZnanjkoViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleScriptMode()
    }
}

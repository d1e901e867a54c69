/*
 * Wraps toggleMultipleOptionIndex as an (Int) -> Unit function, so two invokes with the same index
 * make two view model calls.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class ToggleMultipleOptionIndex(private val viewModel: ZnanjkoViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.toggleMultipleOptionIndex(index)
    }
}

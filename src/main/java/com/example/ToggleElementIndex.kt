/*
 * Wraps toggleElementIndex as an (Int) -> Unit function and forwards the index unchanged to the
 * view model.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class ToggleElementIndex(private val viewModel: ZnanjkoViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.toggleElementIndex(index)
    }
}

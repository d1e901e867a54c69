/*
 * Wraps selectSingleOptionIndex as an (Int) -> Unit function and forwards the index with no bounds
 * check here.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SelectSingleOptionIndex(private val viewModel: ZnanjkoViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectSingleOptionIndex(index)
    }
}

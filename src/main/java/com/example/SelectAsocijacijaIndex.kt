/*
 * Wraps the view model's selectAsocijacijaIndex as an (Int) -> Unit function and passes the index
 * through unchanged.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SelectAsocijacijaIndex(private val viewModel: ZnanjkoViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectAsocijacijaIndex(index)
    }
}

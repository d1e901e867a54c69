/*
 * Wraps nextAsocijacija as a no-argument function that makes one view model call per invoke.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class NextAsocijacija(private val viewModel: ZnanjkoViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.nextAsocijacija()
    }
}

/*
 * Wraps setBackgroundMusicEnabled as a (Boolean) -> Unit function and forwards the flag unchanged
 * to the view model.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SetBackgroundMusicEnabled(private val viewModel: ZnanjkoViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBackgroundMusicEnabled(enabled)
    }
}

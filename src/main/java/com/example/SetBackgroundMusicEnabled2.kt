/*
 * Wraps setBackgroundMusicEnabled as a (Boolean) -> Unit function, calling the same view model
 * method as SetBackgroundMusicEnabled.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SetBackgroundMusicEnabled2(private val viewModel: ZnanjkoViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBackgroundMusicEnabled(enabled)
    }
}

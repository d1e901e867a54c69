/*
 * Wraps setSoundEffectsEnabled as a (Boolean) -> Unit function, calling the same view model method
 * as SetSoundEffectsEnabled.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SetSoundEffectsEnabled2(private val viewModel: ZnanjkoViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSoundEffectsEnabled(enabled)
    }
}

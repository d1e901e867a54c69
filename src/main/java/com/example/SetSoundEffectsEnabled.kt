/*
 * Wraps setSoundEffectsEnabled as a (Boolean) -> Unit function and forwards the flag unchanged to
 * the view model.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SetSoundEffectsEnabled(private val viewModel: ZnanjkoViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSoundEffectsEnabled(enabled)
    }
}

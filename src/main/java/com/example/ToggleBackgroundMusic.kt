/*
 * Wraps toggleBackgroundMusic as a no-argument function that passes no value, so the view model
 * alone decides the next setting.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class ToggleBackgroundMusic(private val viewModel: ZnanjkoViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleBackgroundMusic()
    }
}

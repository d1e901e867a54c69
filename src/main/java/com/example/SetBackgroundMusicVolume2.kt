/*
 * Wraps setBackgroundMusicVolume as a (Float) -> Unit function, calling the same view model method
 * as SetBackgroundMusicVolume.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SetBackgroundMusicVolume2(private val viewModel: ZnanjkoViewModel) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        viewModel.setBackgroundMusicVolume(volume)
    }
}

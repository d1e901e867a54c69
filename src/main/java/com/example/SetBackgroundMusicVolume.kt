/*
 * Wraps setBackgroundMusicVolume as a (Float) -> Unit function and passes the volume on with no
 * clamping here.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SetBackgroundMusicVolume(private val viewModel: ZnanjkoViewModel) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        viewModel.setBackgroundMusicVolume(volume)
    }
}

/*
 * Wraps a bound receiver as a no-argument callback that calls its toggleBackgroundMusic method on
 * every invoke, failing if the receiver isn't a ZnanjkoViewModel.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleBackgroundMusic(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "toggleBackgroundMusic", "toggleBackgroundMusic()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).toggleBackgroundMusic() }
}

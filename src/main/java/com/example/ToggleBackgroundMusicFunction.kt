/*
 * Binds toggleBackgroundMusic on a ZnanjkoViewModel as a no-argument callback, matching
 * ToggleBackgroundMusic in target, arity and signature, and each invoke forwards exactly once.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleBackgroundMusicFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "toggleBackgroundMusic", "toggleBackgroundMusic()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).toggleBackgroundMusic() }
}

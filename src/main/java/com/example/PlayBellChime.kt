/*
 * Exposes playBellChime of a bound ZnanjkoViewModel as a no-argument callback that casts the
 * receiver and calls the method once per invoke.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayBellChime(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "playBellChime", "playBellChime()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).playBellChime() }
}

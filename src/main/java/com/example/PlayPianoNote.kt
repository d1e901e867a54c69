/*
 * Wraps playPianoNote as a Double callback on a bound ZnanjkoViewModel, and the value reaches the
 * method unchanged with no range check here.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayPianoNote(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "playPianoNote", "playPianoNote(D)V", 0), Function1<Double, Unit> {
    override fun invoke(frequencyHz: Double) { (this.receiver as ZnanjkoViewModel).playPianoNote(frequencyHz) }
}

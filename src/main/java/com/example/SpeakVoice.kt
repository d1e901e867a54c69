/*
 * Two-argument callback for speakVoice on a bound ZnanjkoViewModel, where the first String may be
 * null and the second may not, and both pass through unchanged.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SpeakVoice(receiver: Any?) : FunctionReferenceImpl(2, receiver, ZnanjkoViewModel::class.java, "speakVoice", "speakVoice(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<String?, String, Unit> {
    override fun invoke(p0: String?, p1: String) { (this.receiver as ZnanjkoViewModel).speakVoice(p0, p1) }
}

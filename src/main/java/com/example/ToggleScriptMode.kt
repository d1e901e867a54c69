/*
 * Adapts a ZnanjkoViewModel into a no-argument callback, and each invoke casts the stored receiver
 * and calls toggleScriptMode on it.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleScriptMode(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "toggleScriptMode", "toggleScriptMode()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).toggleScriptMode() }
}

/*
 * Another no-argument callback bound to a ZnanjkoViewModel, and invoking it calls
 * toggleScriptMode, the same target and signature that ToggleScriptMode reaches.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleScriptModeFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "toggleScriptMode", "toggleScriptMode()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).toggleScriptMode() }
}

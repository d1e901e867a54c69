/*
 * No-argument callback that casts its bound receiver to ZnanjkoViewModel and calls
 * playSuccessSound each time it is invoked.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlaySuccessSound(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "playSuccessSound", "playSuccessSound()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).playSuccessSound() }
}

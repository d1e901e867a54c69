/*
 * No-argument callback bound to a ZnanjkoViewModel that holds no state of its own, and every
 * invoke casts the receiver and calls dismissKlikercicOpenedPack.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissKlikercicOpenedPack(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "dismissKlikercicOpenedPack", "dismissKlikercicOpenedPack()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).dismissKlikercicOpenedPack() }
}

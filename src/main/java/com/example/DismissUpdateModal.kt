/*
 * Lets a ZnanjkoViewModel's dismissUpdateModal be passed around as a no-argument function, and
 * invoking it casts the bound receiver and then forwards the call.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissUpdateModal(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "dismissUpdateModal", "dismissUpdateModal()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).dismissUpdateModal() }
}

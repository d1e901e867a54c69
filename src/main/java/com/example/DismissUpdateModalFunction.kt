/*
 * Adapts a bound view model to a zero-argument function for dismissUpdateModal; invoking it casts
 * the receiver and forwards the call.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.dismissUpdateModal
private class DismissUpdateModalFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "dismissUpdateModal", "dismissUpdateModal()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).dismissUpdateModal()
}

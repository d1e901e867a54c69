/*
 * Wraps a bound view model as a zero-argument callback for backspaceMojBroj, carrying the method's
 * name and ()V signature for reflection.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.backspaceMojBroj
private class BackspaceMojBrojFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "backspaceMojBroj", "backspaceMojBroj()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).backspaceMojBroj()
}

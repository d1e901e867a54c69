/*
 * Turns a bound view model into a zero-argument function that calls playBellChime, keeping that
 * method's name and descriptor.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.playBellChime
private class PlayBellChimeFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "playBellChime", "playBellChime()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).playBellChime()
}

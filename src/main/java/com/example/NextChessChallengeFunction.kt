/*
 * Turns a bound view model into a zero-argument function that forwards to nextChessChallenge, with
 * arity 0 and descriptor ()V.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.nextChessChallenge
private class NextChessChallengeFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "nextChessChallenge", "nextChessChallenge()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).nextChessChallenge()
}

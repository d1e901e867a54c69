/*
 * Adapts a bound view model to a no-argument callback that forwards to prevChessChallenge; the
 * receiver is cast on each call.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.prevChessChallenge
private class PrevChessChallengeFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "prevChessChallenge", "prevChessChallenge()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).prevChessChallenge()
}

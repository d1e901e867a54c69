/*
 * Wraps a bound view model as a zero-argument function that forwards to nextMojBrojChallenge,
 * keeping the method's name and signature for reflection.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.nextMojBrojChallenge
private class NextMojBrojChallengeFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "nextMojBrojChallenge", "nextMojBrojChallenge()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).nextMojBrojChallenge()
}

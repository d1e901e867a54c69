/*
 * Exposes submitChessChallengeResult on a bound view model as a three-argument function: a
 * ChessChallengeItem followed by two Booleans, as the descriptor's ZZ shows.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.submitChessChallengeResult
private class SubmitChessChallengeResultFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(3, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "submitChessChallengeResult", "submitChessChallengeResult(Lcom/example/chess/ChessChallengeItem;ZZ)V", 0),
    (com.example.chess.ChessChallengeItem, Boolean, Boolean) -> Unit {
    /**
     * Both flags keep their positions, so swapping them changes the call.
     */
    override fun invoke(challenge: com.example.chess.ChessChallengeItem, firstFlag: Boolean, secondFlag: Boolean) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).submitChessChallengeResult(challenge, firstFlag, secondFlag)
}

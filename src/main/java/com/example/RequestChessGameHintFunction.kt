/*
 * Makes a bound view model's requestChessGameHint callable as a function that takes one
 * ChessHintTier.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.requestChessGameHint
private class RequestChessGameHintFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "requestChessGameHint", "requestChessGameHint(Lcom/example/chess/ChessHintTier;)V", 0),
    (com.example.chess.ChessHintTier) -> Unit {
    /**
     * The tier goes through to the view model unchanged.
     */
    override fun invoke(tier: com.example.chess.ChessHintTier) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).requestChessGameHint(tier)
}

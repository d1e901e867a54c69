/*
 * Wraps a bound view model as a function that takes one ChessBotProfile and forwards it to
 * selectChessBot.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.selectChessBot
private class SelectChessBotFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "selectChessBot", "selectChessBot(Lcom/example/chess/ChessBotProfile;)V", 0),
    (com.example.chess.ChessBotProfile) -> Unit {
    /**
     * The cast fails if the receiver is not a ZnanjkoViewModel.
     */
    override fun invoke(bot: com.example.chess.ChessBotProfile) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).selectChessBot(bot)
}

/*
 * Exposes a bound view model's onChessGameSquareClick as a function that takes one Square.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.onChessGameSquareClick
private class ChessGameSquareClickFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "onChessGameSquareClick", "onChessGameSquareClick(Lcom/example/chess/Square;)V", 0),
    (com.example.chess.Square) -> Unit {
    /**
     * A receiver that is not a ZnanjkoViewModel makes this cast throw.
     */
    override fun invoke(sq: com.example.chess.Square) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).onChessGameSquareClick(sq)
}

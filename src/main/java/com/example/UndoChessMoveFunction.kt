/*
 * Wraps a bound view model as a no-argument callback that runs undoChessMove, with arity 0
 * matching its ()V descriptor.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.undoChessMove
private class UndoChessMoveFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "undoChessMove", "undoChessMove()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).undoChessMove()
}

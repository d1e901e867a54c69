/*
 * Turns a bound view model into a no-argument function that calls clearMojBrojExpression; the
 * receiver is cast to ZnanjkoViewModel on every invoke.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.clearMojBrojExpression
private class ClearMojBrojExpressionFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "clearMojBrojExpression", "clearMojBrojExpression()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).clearMojBrojExpression()
}

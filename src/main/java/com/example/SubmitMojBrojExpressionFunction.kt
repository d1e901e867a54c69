/*
 * Adapts a bound view model to a no-argument callback for submitMojBrojExpression, with arity 0
 * and a ()V descriptor naming that method.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.submitMojBrojExpression
private class SubmitMojBrojExpressionFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "submitMojBrojExpression", "submitMojBrojExpression()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).submitMojBrojExpression()
}

/*
 * Exposes tapMojBrojOperator on a bound view model as a function of one String, matching its
 * descriptor, which takes a java.lang.String.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.tapMojBrojOperator
private class TapMojBrojOperatorFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "tapMojBrojOperator", "tapMojBrojOperator(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(symbol: String) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).tapMojBrojOperator(symbol)
}

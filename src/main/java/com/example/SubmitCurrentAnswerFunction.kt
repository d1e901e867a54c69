/*
 * Adapts a bound view model to a no-argument function that calls submitCurrentAnswer, carrying the
 * method's name and JVM signature for reflection.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.submitCurrentAnswer
private class SubmitCurrentAnswerFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "submitCurrentAnswer", "submitCurrentAnswer()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).submitCurrentAnswer()
}

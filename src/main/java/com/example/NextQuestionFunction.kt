/*
 * Turns a bound view model into a zero-argument callback for nextQuestion, with arity 0 and
 * descriptor ()V describing that target.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.nextQuestion
private class NextQuestionFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "nextQuestion", "nextQuestion()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).nextQuestion()
}

/*
 * Turns a bound view model into a no-argument callback that calls dismissInsufficientCoinsPrompt,
 * with metadata giving the method name and ()V descriptor.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.dismissInsufficientCoinsPrompt
private class DismissInsufficientCoinsPromptFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "dismissInsufficientCoinsPrompt", "dismissInsufficientCoinsPrompt()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).dismissInsufficientCoinsPrompt()
}

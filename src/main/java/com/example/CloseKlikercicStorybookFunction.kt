/*
 * Wraps a bound view model as a no-argument callback for closeKlikercicStorybook, with arity 0
 * matching the method's ()V signature.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.closeKlikercicStorybook
private class CloseKlikercicStorybookFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "closeKlikercicStorybook", "closeKlikercicStorybook()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).closeKlikercicStorybook()
}

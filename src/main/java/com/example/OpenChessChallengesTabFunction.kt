/*
 * Wraps a bound view model as a no-argument callback for openChessChallengesTab; the name and
 * descriptor strings must match that method for reflection.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.openChessChallengesTab
private class OpenChessChallengesTabFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "openChessChallengesTab", "openChessChallengesTab()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).openChessChallengesTab()
}

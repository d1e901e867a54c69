/*
 * Adapts a bound view model to a zero-argument function that calls loadChessAcademy, keeping the
 * method's name and ()V signature.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.loadChessAcademy
private class LoadChessAcademyFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "loadChessAcademy", "loadChessAcademy()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).loadChessAcademy()
}

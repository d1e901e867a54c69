/*
 * Hands each Int it receives to earnKlikercicMarbles on the bound ZnanjkoViewModel, and zero,
 * negative and large counts all pass through unfiltered.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EarnKlikercicMarbles(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "earnKlikercicMarbles", "earnKlikercicMarbles(I)V", 0), Function1<Int, Unit> {
    override fun invoke(amount: Int) { (this.receiver as ZnanjkoViewModel).earnKlikercicMarbles(amount) }
}

/*
 * Makes nextKlikercicTask on a bound ZnanjkoViewModel usable as a no-argument function, casting
 * the receiver on every invoke before calling it.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class NextKlikercicTask(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "nextKlikercicTask", "nextKlikercicTask()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).nextKlikercicTask() }
}

/*
 * Passes each String it receives straight to recordKlikercicTaskSolved on the bound
 * ZnanjkoViewModel, so that method can serve wherever a Function1 of String is expected.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RecordKlikercicTaskSolved(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "recordKlikercicTaskSolved", "recordKlikercicTaskSolved(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(taskId: String) { (this.receiver as ZnanjkoViewModel).recordKlikercicTaskSolved(taskId) }
}

/*
 * Wraps selectKlikercicTaskType as a String callback on a bound ZnanjkoViewModel, forwarding the
 * string as given with no validation here.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectKlikercicTaskType(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "selectKlikercicTaskType", "selectKlikercicTaskType(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(typeKey: String) { (this.receiver as ZnanjkoViewModel).selectKlikercicTaskType(typeKey) }
}

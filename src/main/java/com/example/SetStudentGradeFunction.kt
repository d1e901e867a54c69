/*
 * Exposes setStudentGrade of a bound ZnanjkoViewModel as a one-Int callback and passes the
 * argument through unchanged on every invoke.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetStudentGradeFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "setStudentGrade", "setStudentGrade(I)V", 0), Function1<Int, Unit> {
    override fun invoke(grade: Int) { (this.receiver as ZnanjkoViewModel).setStudentGrade(grade) }
}

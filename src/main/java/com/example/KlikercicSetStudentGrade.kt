/*
 * Same target as SetStudentGradeFunction, an Int callback that calls setStudentGrade on its bound
 * ZnanjkoViewModel and forwards the value unchanged.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class KlikercicSetStudentGrade(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "setStudentGrade", "setStudentGrade(I)V", 0), Function1<Int, Unit> {
    override fun invoke(grade: Int) { (this.receiver as ZnanjkoViewModel).setStudentGrade(grade) }
}

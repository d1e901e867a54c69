/*
 * Wraps selectKlikercicStoryIndex of a bound ZnanjkoViewModel as an Int callback, and the index
 * goes through with no range check here.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectKlikercicStoryIndex(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "selectKlikercicStoryIndex", "selectKlikercicStoryIndex(I)V", 0), Function1<Int, Unit> {
    override fun invoke(index: Int) { (this.receiver as ZnanjkoViewModel).selectKlikercicStoryIndex(index) }
}

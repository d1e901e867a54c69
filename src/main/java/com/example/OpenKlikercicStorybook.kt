/*
 * Two-argument callback for openKlikercicStorybook, where each invoke casts the bound receiver to
 * ZnanjkoViewModel and passes the KlikercicStoryLesson and the Int along in the same order.
 */
package com.example

import com.example.klikercic.KlikercicStoryLesson
import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 and the signature of a lesson followed by an int must match the viewmodel method for
 * reflection and equality.
 */
internal class OpenKlikercicStorybook(receiver: Any?) : FunctionReferenceImpl(2, receiver, ZnanjkoViewModel::class.java, "openKlikercicStorybook", "openKlikercicStorybook(Lcom/example/klikercic/KlikercicStoryLesson;I)V", 0), Function2<KlikercicStoryLesson, Int, Unit> {
    override fun invoke(lesson: KlikercicStoryLesson, sceneIndex: Int) { (this.receiver as ZnanjkoViewModel).openKlikercicStorybook(lesson, sceneIndex) }
}

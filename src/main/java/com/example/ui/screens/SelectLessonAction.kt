/*
 * Invoking it writes its fixed index into the shared int state, acting as a plain callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState

private class SelectLessonAction(
    private val selectedLessonIndex: MutableIntState,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        selectedLessonIndex.intValue = idx
    }
}

/*
 * Draws one subject name in a lazy list as a pill-shaped Surface with a faint cobalt outline. The
 * label inside comes from SubjectSurfaceContent, which also receives the student's grade held by
 * this item.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.unit.dp

import com.example.ui.theme.CobaltPrimary

private class SubjectItemContent(
    private val items: List<Any>,
    private val studentGrade: Int,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: LazyItemScope, i: Int) {
        // Entries must be Strings; any other type makes this cast throw.
        val subject = items[i] as String
        Surface(
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, CobaltPrimary.copy(alpha = 0.35f)),
            content = rememberComposableLambda(
                117718546,
                true,
                SubjectSurfaceContent(subject, studentGrade),
            ) as @Composable () -> Unit,
        )
    }
}

/*
 * Renders one grade chip in a lazy list. The item at the index is read as a number, compared with
 * selectedGrade and looked up in gradesWithContent, and these results set the chip's fill, border
 * and GradeChipContent. A tap only reports the grade through onSelectGrade, so the selection
 * itself lives with the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

private class TopicGradeItemsContent(
    private val items: List<Any>,
    private val selectedGrade: Int,
    private val gradesWithContent: Set<Int>,
    private val accent: Color,
    private val shadow: Color,
    private val onSelectGrade: (Int) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any Number type works, e.g. a Long 5 becomes grade 5; non-numbers throw.
        val g = (items[index] as Number).toInt()
        val selected = g == selectedGrade
        val hasContent = g in gradesWithContent
        // The per-grade test tag, e.g. grade_chip_5, lets UI tests find each chip.
        Surface(
            onClick = { onSelectGrade(g) },
            modifier = Modifier.testTag("grade_chip_$g"),
            shape = RoundedCornerShape(16.dp),
            color = if (selected) accent else MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                if (selected) 2.dp else 1.2.dp,
                if (selected) shadow else MaterialTheme.colorScheme.outline,
            ),
        ) {
            GradeChipContent(g, selected, hasContent)
        }
    }
}

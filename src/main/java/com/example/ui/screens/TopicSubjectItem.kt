/*
 * Renders one tappable subject chip for a lazy list, given the index of a subject in items. It
 * looks up the subject, marks it selected when it equals selectedSubject, and counts the topics
 * that match both selectedGrade and that subject. Selection switches the chip's fill, border and
 * title to the accent color. Tapping hands the subject name back through onSelectSubject, and the
 * count is shown on a second line through pluralTopics.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.LessonTopicEntity

private class TopicSubjectItem(
    private val items: List<String>,
    private val selectedSubject: String?,
    private val topics: List<LessonTopicEntity>,
    private val accent: Color,
    private val onSelectSubject: (String) -> Unit,
    private val selectedGrade: Int,
) {
    @Composable
    operator fun invoke(parentScope: LazyItemScope, index: Int) {
        with(parentScope) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val subject = items[index]
        // When selectedSubject is null, no chip compares equal, so every chip draws unselected.
        val selected = subject == selectedSubject
        // Both conditions must hold. For example, with topics (grade 5, Math), (grade 5, Math) and
        // (grade 6, Math) and selectedGrade 5, the Math chip counts 2. The whole list is scanned
        // on each composition of a chip.
        val count = topics.count { it.grade == selectedGrade && it.subject == subject }
        val shape = RoundedCornerShape(18.dp)
        // Selected chips get a 14%-alpha accent fill and a 2dp accent border, and others get the
        // surface color with a 1.2dp outline. The test tag embeds the subject name, so each chip
        // is addressable on its own.
        Surface(
                onClick = { onSelectSubject(subject) },
                shape = shape,
                color = if (selected) accent.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    if (selected) 2.dp else 1.2.dp,
                    if (selected) accent else MaterialTheme.colorScheme.outline,
            ),
            modifier = Modifier.testTag("subject_chip_$subject"),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = subject,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold),
                    color = if (selected) accent else MaterialTheme.colorScheme.onSurface,
                )
                // The second line always uses onSurfaceVariant, so only the title follows the
                // selection state.
                Text(
                    text = pluralTopics(count),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            }
        }
    }
}

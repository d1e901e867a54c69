/*
 * Lays out the content of one grade row: the grade number followed by a period, then a small round
 * marker when the grade has lessons. Both the number and the marker switch to white when
 * isSelected is true. The row's background and click handling are left to the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.EmeraldLearn

@Composable
private fun GradeRowContent(
    grade: Int,
    isSelected: Boolean,
    hasLessons: Boolean,
) {
    // Fixed padding and 6dp spacing keep the number and the marker centred on one line.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Grade 3 is shown as "3." in extra-bold.
        Text(
            text = "$grade.",
            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Small dot marking grades that have lessons
        if (hasLessons) {
            // An empty 8dp Surface with CircleShape draws the dot. It uses EmeraldLearn unless the
            // row is selected.
            Surface(
                modifier = Modifier.size(8.dp),
                shape = CircleShape,
                color = if (isSelected) Color.White else EmeraldLearn,
            ) {}
        }
    }
}

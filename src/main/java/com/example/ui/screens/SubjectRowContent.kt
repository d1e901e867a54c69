/*
 * Lays out one subject row: an icon picked from the subject, a label built with tr(subject), and a
 * round badge showing the topic count. Selection swaps the icon and label from neutral theme
 * colours to the accent colour passed in. The badge always uses the accent.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.util.tr

@Composable
private fun SubjectRowContent(
    subject: String,
    isSelected: Boolean,
    accent: Color,
    topicCount: Int,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon comes from subjectIconFor(subject). Its contentDescription is null, so screen
        // readers rely on the label beside it.
        val vector = subjectIconFor(subject)
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isSelected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The subject string is never shown raw; it always passes through tr first.
        Text(
            text = tr(subject),
            color = if (isSelected) accent else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
        // Badge with the number of topics in this subject
        if (topicCount > 0) {
            // A count of zero or less hides the badge entirely, leaving only the icon and label.
            Surface(
                shape = CircleShape,
                color = accent,
            ) {
                // White text sits on the accent circle. A count of 12 shows as "12", and the
                // padding widens the badge as the digits grow.
                Text(
                    text = topicCount.toString(),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

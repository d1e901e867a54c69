/*
 * Draws one lesson as a single-line row whose bold title goes through tr before display. Row
 * padding, spacing and vertical centring are fixed here, and only the card and selection flag vary
 * the output.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.chess.ChessLessonCard
import com.example.util.tr

/**
 * Both values are fixed at construction, so a changed card or selection state needs a new
 * instance.
 */
private class LessonRowContent(
    private val item: ChessLessonCard,
    private val isSelected: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Long titles are cut to one line with an ellipsis, and the text is white when selected,
        // otherwise the theme's onSurface colour.
        Row(
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 9.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Lessons loaded from Supabase are marked with a cloud
            Text(
                text = if (item.isFromSupabase) "\u2601\ufe0f " + tr(item.titleCyrillic) else tr(item.titleCyrillic),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

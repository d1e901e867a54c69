/*
 * Draws one selectable album tab in a lazy list, showing the theme title and a collected/total
 * sticker counter. Every item reads the same shared MutableState to decide whether it is
 * highlighted. A tap plays the chime and then writes this theme into that state, so the old tab
 * and the new tab both recompose with swapped colours.
 */
package com.example.klikercic

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.KlikercicUiState

@Composable
internal fun LazyItemScope.StickerAlbumThemeItem(
    items: List<StickerAlbumTheme>,
    index: Int,
    onPlayBellChime: () -> Unit,
    selectedTheme: MutableState<StickerAlbumTheme>,
    state: KlikercicUiState
) {
    // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
    val theme = items[index]
    val selected = selectedTheme.value == theme
    // The numerator counts catalog stickers of this theme whose ids are in the collected set,
    // while the denominator comes from the theme's own id list, so three collected out of twelve
    // ids shows "3/12".
    val collectedCount = KlikercicCatalog.allStickers.count { sticker ->
        sticker.theme == theme && sticker.id in state.collectedStickerIds
    }
    Surface(
        onClick = remember(
            onPlayBellChime,
            selectedTheme,
            theme
        ) {
            {
                onPlayBellChime()
                selectedTheme.value = theme
            }
        },
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("kliker_album_${theme.id}"),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) theme.accentColor else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.5.dp, if (selected) theme.accentColor else MaterialTheme.colorScheme.outline)
    ) {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // White text is used when selected because the background then becomes the theme's
            // accent colour.
            Text(theme.tabTitle, fontWeight = FontWeight.Black, color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface)
            Text("$collectedCount/${theme.stickerIds.size}", style = MaterialTheme.typography.labelMedium, color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/*
 * Draws one tappable lesson chip in a lazy list and, when tapped, writes its own index into
 * selection state shared with the caller. Whether the chip is highlighted comes from comparing its
 * index with safeIndex, not from reading that state, so the caller decides which chip looks
 * selected. The chip picks its fill and border colors from that comparison, and chipContent draws
 * the inside.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.chess.ChessLessonCard
import com.example.ui.theme.EmeraldLearn
import com.example.ui.theme.EmeraldLearnDark

/**
 * Setting intValue on the shared state makes everything that reads it recompose with the tapped
 * index.
 */
private class ChessLessonChipOnClick(private val index: Int, private val selectedLessonIndex: androidx.compose.runtime.MutableIntState) : () -> Unit {
    override fun invoke() {
        selectedLessonIndex.intValue = index
    }
}

// One lesson chip in the chess school list; the chip at safeIndex is highlighted.
@Composable
internal fun LazyItemScope.ChessLessonChip(
    items: List<ChessLessonCard>,
    index: Int,
    safeIndex: Int,
    selectedLessonIndex: MutableIntState,
    chipContent: @Composable (card: ChessLessonCard, selected: Boolean) -> Unit,
) {
    // The index must lie within items, or this throws.
    val card = items[index]
    val selected = index == safeIndex
    // Keeps one click handler across recompositions and builds a new one only when the state
    // object or index changes.
    val onClick = remember(selectedLessonIndex, index) { ChessLessonChipOnClick(index, selectedLessonIndex) }
    Surface(
        onClick = onClick,
        modifier = Modifier.testTag("chess_lesson_chip_$index"),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) EmeraldLearn else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.5.dp, if (selected) EmeraldLearnDark else MaterialTheme.colorScheme.outline),
    ) {
        chipContent(card, selected)
    }
}

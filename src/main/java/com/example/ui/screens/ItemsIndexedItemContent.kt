/*
 * Draws one pill-shaped chip for the puzzle at a given index of a lazy list. Two flags set the
 * chip's look: whether the index equals the UI state's current index, and whether the saved
 * progress for the puzzle has a last result of true. Both the fill and the border check the
 * current flag before the solved flag. A click plays the tile feedback and then passes the index
 * to the selection callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.asocijacije.AsocijacijaPuzzle
import com.example.data.local.LocalQuestionProgressEntity
import com.example.ui.theme.CobaltDark
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.EmeraldLearn
import com.example.ui.theme.EmeraldLearnDark
import com.example.ui.viewmodel.AsocijacijeUiState
import com.example.util.tr

private class ItemsIndexedItemContent(private val items: List<AsocijacijaPuzzle>, private val
    state: AsocijacijeUiState, private val localProgressMap: Map<String,
    LocalQuestionProgressEntity?>, private val playTileClickFeedback: () -> Unit, private val
    onSelectPuzzleIndex: (Int) -> Unit) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The get call throws for an index outside the list, so the index must come from this same
    // list.
    val puzzle: AsocijacijaPuzzle = items.get(index)
    val isCurrent: Boolean = index == state.currentIndex
    // Fall back to the id-based progress key
    val localSolved: LocalQuestionProgressEntity? = localProgressMap.get(puzzle.progressKey())
        ?: localProgressMap.get("asocijacija_" + puzzle.id)
    // Only a true result counts as solved. A missing entry, a null entry or any other result
    // leaves the chip unsolved.
    val isSolved: Boolean = localSolved?.lastResult == true
    val chipShape: RoundedCornerShape = RoundedCornerShape(percent = 50)
    // A chip that is both current and solved gets the primary fill, not the pale green one.
    val chipColor: Color =
        if (isCurrent) CobaltPrimary else if (isSolved) EmeraldLearn.copy(alpha = 0.16F) else
        MaterialTheme.colorScheme.surface
    // The current chip's border is 2 dp thick, and every other chip's border is 1.2 dp.
    val chipBorder: BorderStroke =
        BorderStroke(width = if (isCurrent) 2.0F.dp else 1.2F.dp, color = if (isCurrent) CobaltDark
        else if (isSolved) EmeraldLearn else MaterialTheme.colorScheme.outline,)
    // The tag uses the zero-based index, so the chip labelled "3." is tagged
    // asocijacije_puzzle_chip_2.
    val clickableModifier: Modifier = Modifier.testTag(tag =
        "asocijacije_puzzle_chip_" + index)
    // Every click plays the feedback before the selection callback runs, even a click on the chip
    // that is already current.
    Surface(onClick = {
        this@ItemsIndexedItemContent.playTileClickFeedback()
        this@ItemsIndexedItemContent.onSelectPuzzleIndex(index)
    }, modifier = clickableModifier, enabled = true, shape = chipShape, color = chipColor,
        border = chipBorder) {
      Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement =
          Arrangement.spacedBy(space = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        if (isSolved) {
          // On the current chip the check is tinted white so it shows against the primary fill.
          Icon(imageVector = Icons.Rounded.CheckCircle, contentDescription = tr("Решено"), modifier
              = Modifier.size(size = 16.dp), tint = if (isCurrent) Color.White else EmeraldLearnDark
              ,)
        }
        // Numbering starts at one, so index 0 gives the text "1. " followed by the subject, and tr
        // is applied to that whole string.
        Text(text = tr(("" + (index + 1).toString() + ". ") + puzzle.subjectCyrillic),
            style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
            color = if (isCurrent) Color.White else if (isSolved) EmeraldLearnDark else
            MaterialTheme.colorScheme.onSurface)
      }
    }
  }
}

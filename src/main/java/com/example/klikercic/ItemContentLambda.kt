/*
 * Draws one lesson chip for a lazy list row. It maps the row through items to a lesson and
 * highlights the chip when that lesson is selected. Tapping it selects the lesson, resets the
 * shared sceneIndex, chimes and narrates the first scene.
 */
package com.example.klikercic

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.LocalQuestionProgressEntity
import com.example.ui.theme.AmberTrophy
import com.example.ui.theme.AmberTrophyDark
import com.example.util.tr

class ItemContentLambda(
    private val items: List<Int>,
    private val lessonsForAge: List<KlikercicStoryLesson>,
    private val safeLessonIndex: Int,
    private val onSelectStoryIndex: (Int) -> Unit,
    private val sceneIndex: MutableIntState,
    private val onPlayBellChime: () -> Unit,
    private val onSpeakAudio: (audioUrl: String, text: String) -> Unit,
    private val localProgressMap: Map<String, LocalQuestionProgressEntity>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items holds lesson indices, so row 2 with items [4, 7, 9] shows lessonsForAge[9]. Both
        // lookups throw if an index is out of range.
        val actualIndex = items[index]
        val lesson = lessonsForAge[actualIndex]
        // The selection check compares the mapped lesson index, not the row position.
        val isSelected = actualIndex == safeLessonIndex
        // On a tap, the selection is reported first, then sceneIndex is reset to 0 and the chime
        // plays before speech. A lesson with no scenes gets only the chime.
        Surface(
            onClick = {
                onSelectStoryIndex(actualIndex)
                sceneIndex.intValue = 0
                onPlayBellChime()
                val playLesson = lesson.scenes.firstOrNull()
                if (playLesson != null) {
                    // A scene without its own audioUrl falls back to the lesson audioUrl, but the
                    // spoken text is always the scene narration.
                    onSpeakAudio(playLesson.audioUrl ?: lesson.audioUrl, playLesson.narrationCyrillic)
                }
            },
            shape = RoundedCornerShape(50),
            color = if (isSelected) AmberTrophy else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.5.dp, if (isSelected) AmberTrophyDark else MaterialTheme.colorScheme.outline),
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("kliker_lesson_chip_$actualIndex")
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = lesson.heroEmoji,
                    fontSize = 18.sp
                )
                // Progress is keyed by klikercic_story_ plus the lesson id. A missing entry counts
                // as zero views, so an unvisited lesson shows as new.
                val isNew = (localProgressMap["klikercic_story_${lesson.id}"]?.seenCount ?: 0) == 0
                // The title is translated either way; a new lesson only gains a sparkle prefix.
                Text(
                    text = if (isNew) "✨ ${lesson.titleCyrillic.tr()}" else lesson.titleCyrillic.tr(),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

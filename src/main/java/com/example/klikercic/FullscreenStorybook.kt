/*
 * The storybook reader that covers the whole app: the scene's hero, title and narration, a button
 * that reads it aloud, the scene's question with its tappable elements, and buttons to the
 * previous and next scene and to close the book. It only draws what it is given; every tap goes
 * back through a callback.
 */
package com.example.klikercic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.util.tr

/**
 * activeSceneIndex is zero-based, and the counter adds one, so index 0 of 5 scenes reads "1 / 5".
 * The composable keeps no state; the scene changes only when the caller passes a new scene and
 * index after onPrevScene or onNextScene.
 */
@Composable
fun FullscreenStorybook(
    scene: KlikercicStoryScene,
    lessonScenesCount: Int,
    activeSceneIndex: Int,
    onClose: () -> Unit,
    onPrevScene: () -> Unit,
    onNextScene: () -> Unit,
    onInteractionTap: (StoryInteractiveElement) -> Unit,
    onSpeakVoice: (String?, String) -> Unit,
    narrationCyrillic: String,
) {
    Surface(Modifier.fillMaxSize().testTag("klikercic_storybook"), color = MaterialTheme.colorScheme.background) {
        // Scrolling lets long narration and many elements fit on small screens; padding placed
        // after verticalScroll applies inside the scrolled content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) fills the free width, which pushes the close button to the row's
                // right end.
                Text("${activeSceneIndex + 1} / $lessonScenesCount", Modifier.weight(1f))
                TextButton(onClick = onClose) { Text(tr("Затвори")) }
            }
            Text(scene.heroEmoji, fontSize = 64.sp)
            // Title and narration go through tr, so they show in Latin letters when the script
            // mode is Latin.
            Text(tr(scene.titleCyrillic), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(tr(narrationCyrillic), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            // The narration is passed before tr, so the callback always gets the Cyrillic text
            // together with the scene's audio URL, which may be null.
            OutlinedButton(onClick = { onSpeakVoice(scene.audioUrl, narrationCyrillic) }) { Text("🔊") }
            // A blank question is left out, so no empty heading shows above the elements.
            if (scene.interactionQuestion.isNotBlank()) Text(tr(scene.interactionQuestion), style = MaterialTheme.typography.titleMedium)
            // One button per element, in list order; a tap hands back the element itself.
            scene.elements.forEach { element ->
                OutlinedButton(onClick = { onInteractionTap(element) }) { Text("${element.emoji} " + tr(element.labelCyrillic)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Back is disabled on the first scene, so onPrevScene never fires at index 0.
                OutlinedButton(onClick = onPrevScene, enabled = activeSceneIndex > 0) { Text(tr("← Назад")) }
                // Next stays enabled on every scene, the last included; what happens there is up
                // to onNextScene.
                Button(onClick = onNextScene) { Text(tr("Даље →")) }
            }
        }
    }
}

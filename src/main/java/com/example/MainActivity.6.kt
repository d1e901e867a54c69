/*
 * Shows the active storybook lesson full-screen over the app and sends scene navigation, element
 * taps and narration requests back to the view model. The lesson and the current scene index come
 * from the shared UI state. Each navigation callback moves the index through the model, plays a
 * chime and then speaks the new scene's audio and narration. The callbacks are remembered with
 * keys, so they are rebuilt when the model, state, scene list, lesson or scene changes.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.klikercic.FullscreenStorybook
import com.example.klikercic.KlikercicStoryScene
import com.example.klikercic.StoryInteractiveElement
import com.example.ui.viewmodel.KlikercicUiState
import com.example.ui.viewmodel.ZnanjkoViewModel

// Fullscreen storybook overlay of the app root, shown while a storybook lesson is active.
@Composable
private fun AnimatedVisibilityScope.StorybookOverlay(model: ZnanjkoViewModel, state: State<KlikercicUiState>) {
    val lesson = state.value.activeStorybookLesson
    if (lesson != null) {
        // The back handler is registered only while a lesson is open, so back closes the storybook
        // instead of leaving the screen.
        BackHandler(onBack = remember(model) { { model.closeKlikercicStorybook() } })

        // A lesson without scenes is shown as a single scene built from the lesson itself
        val list = lesson.scenes.ifEmpty {
            listOf(
                KlikercicStoryScene(
                    id = "${lesson.id}_default",
                    titleCyrillic = lesson.titleCyrillic,
                    subtitleCyrillic = lesson.subtitleCyrillic.ifBlank { lesson.titleCyrillic },
                    audioUrl = lesson.audioUrl,
                    imageUrl = lesson.imageUrl,
                    heroEmoji = lesson.heroEmoji
                )
            )
        }
        // An out-of-range index shows the first scene: with two scenes and index 3, scene 0 is
        // drawn, while the raw index 3 is still passed as activeSceneIndex.
        val scene = if (state.value.activeStorybookSceneIndex in list.indices) list[state.value.activeStorybookSceneIndex] else list.first()
        FullscreenStorybook(
            scene = scene,
            lessonScenesCount = list.size,
            activeSceneIndex = state.value.activeStorybookSceneIndex,
            onClose = remember(model) { model::closeKlikercicStorybook },
            onPrevScene = remember(state, model, list, lesson) {
                {
                    // The index is read from state at tap time, not at composition, so repeated
                    // taps step back one scene each.
                    val idx = state.value.activeStorybookSceneIndex - 1
                    // On the first scene idx is -1 and nothing happens, so backward navigation
                    // does not wrap.
                    if (idx >= 0) {
                        model.setKlikercicStorybookScene(idx)
                        model.playBellChime()
                        val nextScene = list[idx]
                        model.speakVoice(nextScene.audioUrl ?: lesson.audioUrl, nextScene.narrationCyrillic)
                    }
                }
            },
            onNextScene = remember(state, list, model, lesson) {
                {
                    // Wraps around to the first scene after the last one
                    val idx = (state.value.activeStorybookSceneIndex + 1) % list.size
                    // With three scenes, index 2 becomes (2 + 1) % 3 = 0.
                    model.setKlikercicStorybookScene(idx)
                    model.playBellChime()
                    val nextScene = list[idx]
                    // When a scene has no audio of its own, the lesson's audio is used.
                    model.speakVoice(nextScene.audioUrl ?: lesson.audioUrl, nextScene.narrationCyrillic)
                }
            },
            onInteractionTap = remember(model, scene) {
                { el: StoryInteractiveElement ->
                    model.playBellChime()
                    // Blank URLs count as missing. The element's audio wins over the scene's
                    // interaction audio.
                    val directAudio: String? = el.audioUrl?.takeIf { it.isNotBlank() }
                        ?: scene.interakcijaAudioUrl?.takeIf { it.isNotBlank() }
                    // When the element has its own audio that differs from the scene's, the
                    // element's speech is preferred. Otherwise the scene's answer is preferred,
                    // and the other text is the fallback when it is blank.
                    val speechText = if (!el.audioUrl.isNullOrBlank()) {
                        if (el.audioUrl != scene.interakcijaAudioUrl) el.speechCyrillic.ifBlank { scene.interactionAnswer }
                        else scene.interactionAnswer.ifBlank { el.speechCyrillic }
                    } else {
                        scene.interactionAnswer.ifBlank { el.speechCyrillic }
                    }
                    // directAudio can still be null here, when neither the element nor the scene
                    // has audio.
                    model.speakVoice(directAudio, speechText)
                }
            },
            onSpeakVoice = remember(model, lesson) { { audioUrl: String?, text: String ->
                model.speakVoice(audioUrl ?: lesson.audioUrl, text)
            } },
            narrationCyrillic = scene.narrationCyrillic,
            onSetAudioSpeed = remember(model) { model::cycleAudioSpeed }
        )
    }
}

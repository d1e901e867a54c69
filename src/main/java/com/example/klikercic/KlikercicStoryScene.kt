package com.example.klikercic

/** One scene of a story lesson. */
data class KlikercicStoryScene(
    val id: String,
    val sceneNumber: Int = 1,
    val titleCyrillic: String,
    val narrationCyrillic: String,
    val audioUrl: String? = null,
    val imageUrl: String? = null,
    val heroEmoji: String = "✨",
    val elements: List<StoryInteractiveElement> = emptyList(),
    val illustrationDescription: String = "",
    val interactionQuestion: String = "",
    val interactionAnswer: String = "",
    val interakcijaAudioUrl: String? = null,
    val backgroundColor: String = "emerald",
)

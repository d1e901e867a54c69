package com.example.klikercic

import androidx.compose.ui.graphics.Color

/** A story lesson told across a list of scenes. */
data class KlikercicStoryLesson(
    val id: String,
    val ageGroup: KlikercicAgeGroup,
    val titleCyrillic: String,
    val subtitleCyrillic: String = "",
    val heroEmoji: String = "📖",
    val audioUrl: String? = null,
    val imageUrl: String? = null,
    val gradientStart: Color,
    val gradientEnd: Color,
    val scenes: List<KlikercicStoryScene>,
)

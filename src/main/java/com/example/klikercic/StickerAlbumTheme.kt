/*
 * Defines four sticker album themes, each pairing an id and an emoji with a Cyrillic title and an
 * ARGB accent color given as a packed 0xAARRGGBB constant.
 */
package com.example.klikercic

import androidx.compose.ui.graphics.Color

enum class StickerAlbumTheme(
    val id: String,
    val emoji: String,
    val titleCyrillic: String,
    val accentColor: Color
) {
    ZOO("zoo", "🦁", "Зоо врт", Color(0xFF10B981)),
    SPACE("space", "🚀", "Свемир", Color(0xFF6366F1)),
    OCEAN("ocean", "🐠", "Подводни свет", Color(0xFF0284C7)),
    DINOSAURS("dinos", "🦖", "Диносауруси", Color(0xFFD97706))
}

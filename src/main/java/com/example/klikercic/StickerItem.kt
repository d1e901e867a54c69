/*
 * Describes one sticker, tying its id, emoji and Cyrillic name to a theme.
 */
package com.example.klikercic

data class StickerItem(
    val id: String,
    val theme: StickerAlbumTheme,
    val emoji: String,
    val nameCyrillic: String
)

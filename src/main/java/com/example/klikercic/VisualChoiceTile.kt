/*
 * Describes a choice tile whose speech defaults to its label; its image and audio URLs are
 * optional.
 */
package com.example.klikercic

data class VisualChoiceTile(
    val emoji: String,
    val labelCyrillic: String,
    val speechCyrillic: String = labelCyrillic,
    val imageUrl: String? = null,
    val audioUrl: String? = null
)

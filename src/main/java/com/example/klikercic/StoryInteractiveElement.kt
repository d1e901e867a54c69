/*
 * Describes a story element with a label, speech text, and optional audio and image URLs that
 * default to null.
 */
package com.example.klikercic

data class StoryInteractiveElement(
    val id: String,
    val emoji: String,
    val labelCyrillic: String,
    val speechCyrillic: String,
    val audioUrl: String? = null,
    val imageUrl: String? = null
)

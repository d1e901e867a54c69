/*
 * One pair in a matching task. Each side needs an emoji and a Cyrillic label, while its image and
 * audio are optional. Equality compares every field.
 */
package com.example.klikercic

data class MatchingPairItem(
    val pairId: Int,
    val leftEmoji: String,
    val leftLabelCyrillic: String,
    val rightEmoji: String,
    val rightLabelCyrillic: String,
    /** Opcione slike za levu i desnu stranu. */
    val leftImageUrl: String? = null,
    val rightImageUrl: String? = null,
    /** Opcioni zvučni zapisi naziva sa leve i desne strane. */
    val leftAudioUrl: String? = null,
    val rightAudioUrl: String? = null,
)

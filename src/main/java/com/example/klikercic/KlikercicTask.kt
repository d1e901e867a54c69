/*
 * Immutable description of one task. Only id, ageGroup, type, promptCyrillic and
 * celebrationCyrillic are required; media fields default to null, options and pairs to empty
 * lists, and correctIndex to 0.
 */
package com.example.klikercic

data class KlikercicTask(
    val id: String,
    val ageGroup: KlikercicAgeGroup,
    val type: KlikercicTaskType,
    val promptCyrillic: String,
    val targetLetterCyrillic: String? = null,
    val audioUrl: String? = null,
    /** Opcioni vizuelni primer uz zadatak. */
    val imageUrl: String? = null,
    val options: List<VisualChoiceTile> = emptyList(),
    val correctIndex: Int = 0,
    val pairs: List<MatchingPairItem> = emptyList(),
    val celebrationCyrillic: String,
    /** Opcioni zvuk pohvale (npr. „Браво!“). */
    val celebrationAudioUrl: String? = null,
)

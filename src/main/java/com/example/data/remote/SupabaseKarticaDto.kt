/*
 * Immutable record with four required strings; the other fields default to an emoji pair, an empty
 * story, null or an empty list.
 */
package com.example.data.remote

data class SupabaseKarticaDto(
    val naslov: String,
    val tekst: String,
    val primer: String,
    val zamka: String,
    val visualEmoji: String = "✨📘",
    val imagineStory: String = "",
    val fen: String? = null,
    val demoMoveUci: String? = null,
    val demoMovesUci: List<String> = emptyList(),
    val audioUrl: String? = null
)

/*
 * One chess-school lesson card: its texts, the demo position with the moves played on it, and the
 * arrows drawn over the board. Built from the bundled curriculum or from a Supabase lesson card.
 */
package com.example.chess

data class ChessLessonCard(
    val id: String,
    val titleCyrillic: String,
    val oblast: String,
    val imagineStory: String,
    val tekst: String,
    val primerOpis: String,
    val zamkaTxt: String,
    val initialFen: String,
    val demoMovesUci: List<String>,
    val extraHighlightArrows: List<Pair<String, String>> = emptyList(),
    val isFromSupabase: Boolean = false,
    val audioUrl: String? = null
)

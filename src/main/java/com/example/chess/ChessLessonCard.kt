/*
 * One chess-school lesson card: its texts, the demo position with the moves played on it, and the
 * arrows drawn over the board. Built from the bundled curriculum or from a Supabase lesson card.
 */
package com.example.chess

data class ChessLessonCard(
    val lessonId: String,
    val naslov: String,
    val oblast: String,
    val imagineStory: String,
    val tekst: String,
    val primerOpis: String,
    val zamkaTxt: String,
    val demoFen: String,
    val demoMovesUci: List<String>,
    val arrows: List<Pair<String, String>> = emptyList(),
    val isRemote: Boolean = false,
    val audioUrl: String? = null
)

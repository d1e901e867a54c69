/*
 * One puzzle: grade, subject, title, columns, final answer with aliases, hint and optional
 * explanation.
 */
package com.example.asocijacije

data class AsocijacijaPuzzle(
    val id: String,
    val grade: Int,
    val subjectCyrillic: String,
    val titleCyrillic: String,
    val columns: List<AsocijacijaColumn>,
    val finalSolution: String,
    val acceptedFinalAliases: List<String> = emptyList(),
    val hintCyrillic: String,
    val explanationCyrillic: String = "",
    val isFromSupabase: Boolean = false,
) {
    /**
     * The id prefixed with "asoc_"; for example, id 7 gives asoc_7.
     */
    fun progressKey(): String = "asoc_$id"
}

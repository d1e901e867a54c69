/*
 * Immutable record that nests a list of SupabaseKarticaDto; id and audioUrl default to null and
 * seqId to 0L.
 */
package com.example.data.remote

data class SupabaseLekcijaDto(
    val id: String? = null,
    val razred: Int,
    val predmet: String,
    val oblast: String,
    val sekcija: String,
    val kartice: List<SupabaseKarticaDto>,
    val seqId: Long = 0L,
    val audioUrl: String? = null
)

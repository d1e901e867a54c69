package com.example.data.remote

// ── DTOs ──────────────────────────────────────────────────────────────────────

data class SupabaseZadatakDto(
    val id: String? = null,
    val razred: Int,
    val predmet: String,
    val oblast: String,
    val sekcija: String,
    val tezina: Int,
    val tipPitanja: String,
    val podaciZadatka: SupabasePodaciZadatkaDto,
    val seqId: Long = 0L,
    val audioUrl: String? = null
)

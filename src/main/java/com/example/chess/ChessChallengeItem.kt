package com.example.chess

/** Една шаховска задача. */
data class ChessChallengeItem(
    val id: String,
    val titleCyrillic: String,
    val categoryCyrillic: String,
    val difficulty: Int,
    val rewardCoins: Int,
    val promptCyrillic: String,
    val fen: String,
    val solutionMovesUci: List<String>,
    /** Избор-задачи: понудени опции */
    val choiceOptions: List<String> = emptyList(),
    /** Избор-задачи: точни опции */
    val choiceCorrectAnswers: List<String> = emptyList(),
    val hintCyrillic: String,
    val explanationCyrillic: String,
    /** True ако задачата потекнува од Supabase. */
    val isFromSupabase: Boolean = false,
    val audioUrl: String? = null,
    val celebrationAudioUrl: String? = null
)

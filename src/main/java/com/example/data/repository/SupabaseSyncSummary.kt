/*
 * Holds the outcome of one Supabase sync: whether it ran, what it fetched, and any error.
 */
package com.example.data.repository

data class SupabaseSyncSummary(
    val isConfigured: Boolean,
    val fetchedLessonsCount: Int = 0,
    val fetchedQuestionsCount: Int = 0,
    val wasUpToDate: Boolean = false,
    val errorMessage: String? = null,
    val fetchedAudioUrls: List<String> = emptyList()
)

/*
 * Fetches every lekcije row for one razred on the IO dispatcher, asking only for rows past a
 * seq_id when one is given, and repeating the request without that limit if it fails.
 */
package com.example.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SupabaseService.fetchLekcijeByGrade(
    razred: Int,
    afterSeqId: Long
): List<SupabaseLekcijaDto>  = withContext(Dispatchers.IO) {
    val baseFilters = mutableListOf<Pair<String, String>>().apply {
        add("razred" to "eq.$razred")
        // Zero or a negative value means no limit; for example, razred 5 and afterSeqId 120 send
        // razred=eq.5 and seq_id=gt.120.
        if (afterSeqId > 0) add("seq_id" to "gt.$afterSeqId")
    }
    runCatching {
        fetchAllPaginated("lekcije", baseFilters, ::parseLekcija)
    }.getOrElse {
        // On any failure, retry with only the razred filter (full sync)
        fetchAllPaginated("lekcije", listOf("razred" to "eq.$razred"), ::parseLekcija)
    }
}

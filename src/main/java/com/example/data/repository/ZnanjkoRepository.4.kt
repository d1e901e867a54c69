/*
 * Pulls lessons and questions from the remote service into the local store through the DAO. It can
 * do this for every grade at once or for one grade, subject and optional oblast. Each sync first
 * checks that the service is configured, then fetches lessons and questions and passes both lists
 * to mergeRemoteData. That method drops chess entries and some question types before caching.
 * Failures are caught and returned as a SupabaseSyncSummary with an error message. The full sync
 * also stores a watermark for each grade and collects audio URLs to precache.
 */
package com.example.data.repository

import com.example.data.local.LessonTopicEntity
import com.example.data.local.SyncWatermarkEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseLekcijaDto
import com.example.data.remote.SupabaseService
import com.example.data.remote.SupabaseZadatakDto

class ZnanjkoRepository(
    private val dao: ZnanjkoDao,
    private val supabaseService: SupabaseService
) {

    /**
     * If configuration is missing, this returns attempted = false with a message saying local
     * lessons are shown.
     */
    suspend fun syncAllFromSupabase(): SupabaseSyncSummary {
        if (!supabaseService.isConfigured()) {
            return SupabaseSyncSummary(
                attempted = false,
                errorMessage = "Приказане су локалне лекције (Supabase кључеви нису подешени)."
            )
        }
        return try {
            val allRemoteLessons = supabaseService.fetchAllLekcije()
            val allRemoteQuestions = supabaseService.fetchAllZadaci()

            mergeRemoteData(allRemoteLessons, allRemoteQuestions)

            // Store the highest remote seq id of each grade as its sync watermark
            for (grade in 1..8) {
                // Rows whose razred falls outside 1..8 never count toward a watermark. For
                // example, grade 3 questions with seqId 5 and 12 and a grade 3 lesson with seqId 9
                // give maxSeq 12.
                val maxZadaciSeq = allRemoteQuestions.filter { it.razred == grade }.maxOfOrNull { it.seqId } ?: 0L
                val maxLekcijeSeq = allRemoteLessons.filter { it.razred == grade }.maxOfOrNull { it.seqId } ?: 0L
                val maxSeq = maxOf(maxZadaciSeq, maxLekcijeSeq)
                // A grade with no remote rows yields 0 and keeps whatever watermark it already
                // had.
                if (maxSeq > 0L) {
                    // The watermark is keyed by the grade, for example "grade_3", and stamped with
                    // the current wall-clock time.
                    dao.upsertSyncWatermark(SyncWatermarkEntity("grade_$grade", maxSeq, System.currentTimeMillis()))
                }
            }

            SupabaseSyncSummary(
                attempted = true,
                remoteLessons = allRemoteLessons.size,
                remoteQuestions = allRemoteQuestions.size,
                audioUrlsToPrecache = collectRemoteAudioUrls(allRemoteLessons, allRemoteQuestions)
            )
        } catch (exception: Exception) {
            android.util.Log.w("ZnanjkoRepository", "Full Supabase sync failed: ${exception.message}", exception)
            SupabaseSyncSummary(
                attempted = true,
                errorMessage = exception.localizedMessage ?: "Није успело освежавање базе са сервера."
            )
        }
    }

    /**
     * Unlike the full sync, this writes no watermarks and collects no audio URLs. When the service
     * is not configured it returns no error message.
     */
    suspend fun syncFromSupabase(grade: Int, subject: String, oblast: String? = null): SupabaseSyncSummary {
        if (!supabaseService.isConfigured()) {
            return SupabaseSyncSummary(
                attempted = false
            )
        }
        return try {
            val remoteLessons = supabaseService.fetchLekcije(grade, subject, oblast)
            val remoteQuestions = supabaseService.fetchZadaci(grade, subject, oblast)
            mergeRemoteData(remoteLessons, remoteQuestions)
            SupabaseSyncSummary(
                attempted = true,
                remoteLessons = remoteLessons.size,
                remoteQuestions = remoteQuestions.size
            )
        } catch (exception: Exception) {
            android.util.Log.w("ZnanjkoRepository", "Supabase sync failed for grade=$grade, subject=$subject: ${exception.message}", exception)
            SupabaseSyncSummary(
                attempted = true,
                errorMessage = exception.localizedMessage ?: "Грешка при синхронизацији са базом."
            )
        }
    }


    private suspend fun mergeRemoteData(
        remoteLessons: List<SupabaseLekcijaDto>,
        remoteQuestions: List<SupabaseZadatakDto>
    ) {
        // With associateBy, if two progress rows share a questionKey, the later one wins.
        val localProgressByKey = dao.getAllLocalProgressOnce().associateBy { it.questionKey }
        // The same map is passed to both caching steps, so entries added while caching lessons are
        // visible when caching questions.
        val topicCache = mutableMapOf<String, LessonTopicEntity>()
        // Lessons of the chess subject (Шах / Šah) are not cached.
        remoteLessons.filter {
            // Both the Cyrillic and Latin spellings are matched, ignoring case.
            !it.predmet.equals("Шах", ignoreCase = true) && !it.predmet.equals("Šah", ignoreCase = true)
        }.forEach { lekcija ->
            cacheSupabaseLekcijaLocally(lekcija, topicCache)
        }
        // Chess questions and the "moj_broj" and "asocijacija" question types are not cached.
        val visibleQuestions = remoteQuestions.filter {
            !it.predmet.equals("Шах", ignoreCase = true) && !it.predmet.equals("Šah", ignoreCase = true) &&
                !it.tipPitanja.equals("moj_broj", ignoreCase = true) &&
                !it.tipPitanja.equals("asocijacija", ignoreCase = true)
        }
        // An empty filtered list skips question caching entirely.
        if (visibleQuestions.isNotEmpty()) {
            cacheSupabaseZadaciLocally(visibleQuestions, localProgressByKey, topicCache)
        }
    }


}

/*
 * Pulls one grade's lessons and questions from Supabase into the local DAO, using a per-grade
 * sequence watermark so that normally only rows above the highest seen seq id are fetched.
 * syncGradeIncremental first compares the local floor (stored watermark or local max seq) with the
 * remote watermark to decide whether to skip. Otherwise it fetches questions and lessons, merges
 * them through mergeRemoteData, then saves the raised watermark. Failures come back as a
 * SupabaseSyncSummary carrying a warning message instead of being thrown.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.local.SyncWatermarkEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseService

class ZnanjkoRepository(
    private val dao: ZnanjkoDao,
    private val supabaseService: SupabaseService
) {
    /**
     * Performs a watermark-based incremental sync for a single grade (razred).
     *
     * Only content whose `seq_id` is greater than the highest known watermark is fetched
     * from Supabase, unless a forced refresh is requested.
     */
    suspend fun syncGradeIncremental(grade: Int, forceRefresh: Boolean): SupabaseSyncSummary {
        // Out-of-range grades are clamped, e.g. 0 becomes 1 and 12 becomes 8, so the watermark key
        // and every query use a grade in 1..8.
        val coercedGrade = grade.coerceIn(1, 8)
        // When not configured, no remote or DAO call is made and the summary reports attempted as
        // false.
        if (!supabaseService.isConfigured()) {
            return SupabaseSyncSummary(
                attempted = false,
                warningMessage = "Приказане су локалне лекције (Supabase кључеви нису подешени)."
            )
        }

        return try {
            val watermarkKey = "grade_$coercedGrade"
            val storedWatermark = dao.getSyncWatermark(watermarkKey)?.lastSeqId
            val localMaxSeq = dao.getMaxSeqIdForGrade(coercedGrade)
            // Use the highest seq we ever saw locally as the floor so we never miss rows
            // if a watermark record is lost.
            val floorWatermark = maxOf(storedWatermark ?: 0L, localMaxSeq)
            val remoteMaxSeq = supabaseService.fetchSyncWatermark(watermarkKey)
            val localTopicCount = dao.getTopicCountForGrade(coercedGrade)
            val hasLocalTopics = localTopicCount > 0

            // Skip fetching content when we're already up to date and we have local data.
            if (!forceRefresh && remoteMaxSeq != null && floorWatermark >= remoteMaxSeq && (remoteMaxSeq == 0L || hasLocalTopics)) {
                // Example: floor 120, remote 120 and 5 local topics returns here. A null remote
                // watermark always proceeds to fetch, while a remote value of 0 skips even with no
                // local topics.
                return SupabaseSyncSummary(
                    attempted = true,
                    topicsFetched = 0,
                    questionsFetched = 0,
                    noDataFound = true
                )
            }

            // For a forced refresh we re-pull everything; otherwise only the delta above the floor watermark.
            val effectiveQuestionWatermark = if (forceRefresh) 0L else floorWatermark
            val questions = try {
                supabaseService.fetchZadaciIncremental(coercedGrade, effectiveQuestionWatermark)
            } catch (e: Throwable) {
                // If the incremental query fails, fetch all questions and keep only this grade.
                supabaseService.fetchAllZadaci().filter { it.razred == coercedGrade }
            }

            // Lessons: if we already have topics for this grade, only pull deltas. Otherwise, pull
            // the full grade so the local mirror is rebuilt.
            val lessonsWatermark = if (hasLocalTopics && !forceRefresh) effectiveQuestionWatermark else 0L
            val remoteLessons = supabaseService.fetchLekcijeByGrade(coercedGrade, lessonsWatermark)

            mergeRemoteData(remoteLessons, questions)

            // Taking the maximum of everything seen keeps the watermark from moving backward, e.g.
            // floor 120, question max 130 and remote 125 give 130.
            val newWatermark = maxOf(
                questions.maxOfOrNull { it.seqId } ?: 0L,
                remoteLessons.maxOfOrNull { it.seqId } ?: 0L,
                remoteMaxSeq ?: 0L,
                floorWatermark
            )
            // A zero watermark with a null remote value leaves any stored record unchanged.
            if (newWatermark > 0L || remoteMaxSeq != null) {
                dao.upsertSyncWatermark(
                    SyncWatermarkEntity(
                        tableName = watermarkKey,
                        lastSeqId = newWatermark,
                        lastSyncedAt = System.currentTimeMillis()
                    )
                )
            }

            // Audio URLs come only from the rows fetched in this run and are returned for the
            // caller to handle.
            val audioUrls = collectRemoteAudioUrls(remoteLessons, questions)
            val summary = SupabaseSyncSummary(
                attempted = true,
                topicsFetched = remoteLessons.size,
                questionsFetched = questions.size,
                noDataFound = remoteLessons.isEmpty() && questions.isEmpty(),
                remoteAudioUrls = audioUrls
            )
            summary
        } catch (t: Exception) {
            // Exceptions from DAO calls, lesson fetches or the merge end up here and still report
            // attempted as true.
            Log.w("ZnanjkoRepository", "Incremental sync failed for grade=$coercedGrade: ${t.message}", t)
            SupabaseSyncSummary(
                attempted = true,
                warningMessage = t.localizedMessage ?: "Није успело освежавање базе са сервера."
            )
        }
    }

}

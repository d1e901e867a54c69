/*
 * Records game results and supplies puzzles for two game modes, working against a local DAO and a
 * remote service. A finished Moj Broj challenge goes to local progress (only for remote
 * challenges), then to an attempt record, then to a profile credit. Asocijacije puzzles come from
 * the remote service merged with a preloaded set. Each profile credit reads the profile once and
 * writes back a copy with the added coins and XP. When no profile exists, the reward is still
 * returned but not credited.
 */
package com.example.data.repository

import android.util.Log
import com.example.asocijacije.AsocijacijaPuzzle
import com.example.asocijacije.AsocijacijeEngine
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.UserProfileEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseService
import com.example.mojbroj.MojBrojChallenge
import com.example.mojbroj.MojBrojEngine

class ZnanjkoRepository(
    private val dao: ZnanjkoDao,
    private val supabaseService: SupabaseService
) {
    // ── Moj Broj challenges ──────────────────────────────────────────────────

    /**
     * Records a finished Moj Broj challenge: updates local progress for remote
     * challenges, stores the attempt and credits the reward to the profile.
     * Returns the awarded coins and XP.
     */
    suspend fun recordMojBrojResult(
        challenge: MojBrojChallenge,
        distance: Int,
        usedHint: Boolean,
        alreadyCountedOnOpen: Boolean
    ): Pair<Int, Int> {
        // A result within 5 of the target counts as solved.
        val solved = distance <= 5
        // The coins and XP come only from the distance, so hint use does not change the reward
        // here.
        val (coins, xp) = MojBrojEngine.computeReward(distance)
        if (challenge.isFromSupabase) {
            val key = challenge.progressKey()
            val existing = dao.getLocalProgressByKey(key)
            // When the open was already counted, only make sure the count is at least 1.
            val seenCount = if (alreadyCountedOnOpen) {
                // With an existing seenCount of 3 this keeps 3, and with no stored row it gives 1,
                // so an open that was already counted is not counted twice.
                maxOf(existing?.seenCount ?: 0, 1)
            } else {
                (existing?.seenCount ?: 0) + 1
            }
            // The row for this key is replaced, so solved reflects the latest result rather than
            // the best one.
            dao.upsertLocalProgress(
                LocalQuestionProgressEntity(key, seenCount, solved, System.currentTimeMillis())
            )
        }
        // An attempt is stored for every challenge, remote or local, even when nothing is awarded.
        dao.insertAttempt(
            QuizAttemptEntity(
                questionKey = challenge.progressKey(),
                questionText = "Мој Број: циљ ${challenge.targetNumber}",
                grade = challenge.grade,
                subject = "Мој Број",
                topic = "moj_broj",
                questionId = Math.abs(challenge.id.hashCode()),
                isCorrect = solved,
                usedHint = usedHint,
                xpEarned = xp
            )
        )
        // When nothing is awarded, the profile read and write are skipped.
        if (coins <= 0 && xp <= 0) return coins to xp
        val profile = dao.getProfileOnce()
        if (profile != null) {
            dao.updateProfile(
                profile.copy(
                    coins = profile.coins + coins,
                    xp = profile.xp + xp
                )
            )
        }
        return coins to xp
    }

    // ── Asocijacije puzzles ──────────────────────────────────────────────────

    /**
     * Returns the remote puzzles for the grade followed by the preloaded ones,
     * deduplicated by id. Falls back to the preloaded puzzles when the service
     * is not configured or the request fails.
     */
    suspend fun fetchAsocijacije(grade: Int): List<AsocijacijaPuzzle> {
        val preloaded = AsocijacijeEngine.preloadedPuzzles()
        if (!supabaseService.isConfigured()) return preloaded
        return try {
            // The request grade is clamped, so 0 becomes 1 and 12 becomes 8, but the mapping below
            // still receives the unclamped grade.
            val gradeLevel = grade.coerceIn(1, 8)
            val remote = supabaseService.fetchAsocijacijeZadaci(gradeLevel)
            // Remote puzzles come first, so when an id collides, distinctBy keeps the remote
            // version over the preloaded one.
            val fromRemote = AsocijacijeEngine.mapFromSupabase(remote, grade)
            (fromRemote + preloaded).distinctBy { it.id }
        } catch (e: Exception) {
            // Any exception, including mapping errors, falls back to the preloaded list after
            // logging.
            Log.w(TAG, "Supabase Asocijacije SELECT failed for grade=$grade: ${e.message}", e)
            preloaded
        }
    }

    /**
     * Awards +10 coins / +15 XP for a solved column. Returns the awarded
     * coins and XP.
     */
    suspend fun awardAsocijacijaColumnBonus(): Pair<Int, Int> {
        val xpDelta = 15
        val coinDelta = 10
        val profile = dao.getProfileOnce()
        if (profile != null) {
            dao.updateProfile(
                profile.copy(
                    xp = profile.xp + xpDelta,
                    coins = profile.coins + coinDelta
                )
            )
        }
        // Returned in coins-then-XP order, the same as recordMojBrojResult.
        return coinDelta to xpDelta
    }

    companion object {
        private const val TAG = "ZnanjkoRepository"
    }
}

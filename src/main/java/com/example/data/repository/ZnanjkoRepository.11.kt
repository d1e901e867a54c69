/*
 * Turns a completed Asocijacija puzzle or Klikercic task into a progress row keyed by a string
 * tag. A puzzle completion also writes an attempt row and credits coins and xp to the stored
 * profile. Both completion paths compute the seen count the same way, so a change to one should be
 * mirrored in the other. The remote fetches check the configuration first and report errors
 * through Result instead of throwing.
 */
package com.example.data.repository

import com.example.asocijacije.AsocijacijaPuzzle
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseAppVersionDto
import com.example.data.remote.SupabaseService
import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicTask
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

// Records puzzle and task completions in local progress and attempts, and fetches
// the latest app version and the Klikercic content from the remote service.
class ZnanjkoRepository(
    private val dao: ZnanjkoDao,
    private val supabaseService: SupabaseService
) {
    /**
     * Returns the coins and xp awarded, even when no profile exists to receive them.
     */
    suspend fun recordAsocijacijaCompletion(
        puzzle: AsocijacijaPuzzle,
        unopenedTilesCount: Int,
        usedHint: Boolean,
        alreadyCountedOnOpen: Boolean
    ): Pair<Int, Int> {
        val tag = puzzle.progressKey()
        val existingProgress = dao.getLocalProgressByKey(tag)
        // When opening the puzzle already counted a view, the count is only raised to at least 1,
        // so finishing does not count twice: a stored 3 stays 3 and a missing row becomes 1.
        // Otherwise a stored 3 becomes 4.
        val nextSeenCount = if (alreadyCountedOnOpen) {
            maxOf(existingProgress?.seenCount ?: 0, 1)
        } else {
            (existingProgress?.seenCount ?: 0) + 1
        }

        dao.upsertLocalProgress(
            LocalQuestionProgressEntity(
                questionKey = tag,
                seenCount = nextSeenCount,
                answeredCorrectly = true,
                lastSeenTimestamp = System.currentTimeMillis()
            )
        )

        // A negative tile count is clamped to zero, so the minimum reward is 40 coins and 50 xp; 4
        // unopened tiles give 48 coins and 62 xp.
        val coins = 40 + unopenedTilesCount.coerceAtLeast(0) * 2
        val xp = 50 + unopenedTilesCount.coerceAtLeast(0) * 3

        dao.insertAttempt(
            QuizAttemptEntity(
                questionKey = tag,
                questionText = "Асоцијација: ${puzzle.finalSolution}",
                grade = puzzle.grade,
                subject = "Асоцијације",
                mode = "asocijacija",
                questionId = abs(puzzle.id.hashCode()),
                isCorrect = true,
                usedHint = usedHint,
                xpEarned = xp
            )
        )

        // If no profile row exists, the reward is not stored anywhere, though progress and the
        // attempt are already saved.
        val profile = dao.getProfileOnce()
        if (profile != null) {
            dao.updateProfile(
                profile.copy(
                    coins = profile.coins + coins,
                    xp = profile.xp + xp
                )
            )
        }
        return Pair(coins, xp)
    }

    suspend fun fetchLatestAppVersion(): Result<SupabaseAppVersionDto> {
        return if (supabaseService.isConfigured()) {
            // Any exception from the service call becomes a failed Result.
            runCatching {
                supabaseService.fetchAppVersion()
            }
        } else {
            Result.failure(IllegalStateException("Supabase конекција није подешена."))
        }
    }

    suspend fun fetchKlikercicSupabaseContent(): Result<Pair<List<KlikercicStoryLesson>, List<KlikercicTask>>> {
        return if (supabaseService.isConfigured()) {
            // Lessons are fetched before tasks, and a failure in either fetch gives one failed
            // Result with no partial content.
            runCatching {
                val lessons = supabaseService.fetchKlikercicLekcije()
                val tasks = supabaseService.fetchKlikercicZadaci()
                lessons to tasks
            }
        } else {
            Result.failure(IllegalStateException("Supabase конекција није подешена."))
        }
    }

    /**
     * Only progress is recorded here, with no attempt row or reward. The seen count follows the
     * same rule as puzzle completion, and by default the view is treated as already counted.
     */
    suspend fun recordKlikercicTaskSolved(taskId: String, alreadyCountedOnOpen: Boolean = true) {
        val tag = "klikercic_task_$taskId"
        val existingProgress = dao.getLocalProgressByKey(tag)
        val nextSeenCount = if (alreadyCountedOnOpen) {
            maxOf(existingProgress?.seenCount ?: 0, 1)
        } else {
            (existingProgress?.seenCount ?: 0) + 1
        }

        dao.upsertLocalProgress(
            LocalQuestionProgressEntity(
                questionKey = tag,
                seenCount = nextSeenCount,
                answeredCorrectly = true,
                lastSeenTimestamp = System.currentTimeMillis()
            )
        )
    }
}

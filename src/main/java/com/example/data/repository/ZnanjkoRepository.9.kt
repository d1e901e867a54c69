/*
 * Records chess challenge attempts and bot game results through the DAO, credits XP and coins to
 * the stored profile on success, and loads Moj Broj challenges from Supabase. Each record method
 * writes an attempt row, then reads the profile and writes back an incremented copy. Both return
 * the same XP and coins pair they credit. Challenge loading returns an empty list when Supabase is
 * unconfigured or the request throws.
 */
package com.example.data.repository

import android.util.Log
import com.example.chess.ChessBotProfile
import com.example.chess.ChessChallengeItem
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.UserProfileEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseService
import com.example.mojbroj.MojBrojChallenge
import com.example.mojbroj.MojBrojEngine
import kotlin.math.absoluteValue

class ZnanjkoRepository(
    private val dao: ZnanjkoDao,
    private val supabaseService: SupabaseService
) {
    // Returns (gained XP, gained coins).
    suspend fun recordChessChallengeAttempt(
        challenge: ChessChallengeItem,
        isCorrect: Boolean,
        usedHint: Boolean,
        alreadyCountedOnOpen: Boolean
    ): Pair<Int, Int> {
        // The "chess_" prefix keeps chess progress keys and attempt ids apart from other question
        // ids in the same tables.
        val questionId = "chess_${challenge.id}"
        // With no previous row the count starts from 0. Counted on open with previous 0 gives 1,
        // and with previous 3 stays 3; not counted on open with previous 3 gives 4.
        val previous = dao.getLocalProgressByKey(questionId)
        // If opening the challenge already counted the view, don't count it a second time.
        val nextSeen = if (alreadyCountedOnOpen) {
            (previous?.seenCount ?: 0).coerceAtLeast(1)
        } else {
            (previous?.seenCount ?: 0) + 1
        }
        // The upsert replaces the whole row, so answeredCorrect reflects only the latest attempt:
        // a wrong retry overwrites an earlier correct one.
        dao.upsertLocalProgress(
            LocalQuestionProgressEntity(
                questionId = questionId,
                seenCount = nextSeen,
                answeredCorrect = isCorrect,
                lastSeenAt = System.currentTimeMillis()
            )
        )
        val gainedCoins = if (isCorrect) challenge.rewardCoins else 0
        // Difficulty 3 gives 45 XP. Wrong answers earn nothing but are still logged below with
        // xpDelta 0.
        val gainedXp = if (isCorrect) challenge.difficulty * 15 else 0
        dao.insertAttempt(
            QuizAttemptEntity(
                questionId = questionId,
                questionPreview = "Шах: ${challenge.titleCyrillic}",
                categoryId = 0,
                categoryTitle = "Шах",
                provider = "chess_challenge",
                sessionId = challenge.id.hashCode().absoluteValue,
                isCorrect = isCorrect,
                hintUsed = usedHint,
                xpDelta = gainedXp
            )
        )
        if (isCorrect) {
            // If no profile row exists, the rewards are still returned to the caller but are not
            // stored anywhere.
            val profile = dao.getProfileOnce()
            if (profile != null) {
                dao.updateProfile(
                    profile.copy(
                        coins = profile.coins + gainedCoins,
                        xp = profile.xp + gainedXp
                    )
                )
            }
        }
        return gainedXp to gainedCoins
    }

    // Returns (gained XP, gained coins).
    suspend fun recordChessGameResult(bot: ChessBotProfile, playerWon: Boolean): Pair<Int, Int> {
        // Rewards come straight from the bot profile. A loss is logged with zero XP and zero
        // coins.
        val gainedCoins = if (playerWon) bot.rewardCoins else 0
        val gainedXp = if (playerWon) bot.rewardXp else 0
        dao.insertAttempt(
            QuizAttemptEntity(
                questionId = "chess_bot_${bot.id}",
                questionPreview = "Партија: ${bot.nameCyrillic}",
                categoryId = 0,
                categoryTitle = "Шах",
                provider = "chess_game",
                sessionId = bot.id.hashCode().absoluteValue,
                isCorrect = playerWon,
                hintUsed = false,
                xpDelta = gainedXp
            )
        )
        if (playerWon) {
            val profile = dao.getProfileOnce()
            if (profile != null) {
                dao.updateProfile(
                    profile.copy(
                        coins = profile.coins + gainedCoins,
                        xp = profile.xp + gainedXp
                    )
                )
            }
        }
        return gainedXp to gainedCoins
    }

    suspend fun fetchMojBrojChallenges(grade: Int): List<MojBrojChallenge> {
        // Returns early without any network call when the service is not configured.
        if (!supabaseService.isConfigured()) return emptyList()
        return try {
            // Only the query grade is clamped; mapping receives the raw grade. For example, grade
            // 10 fetches grade 8 rows but maps them with 10.
            val rows = supabaseService.fetchMojBrojZadaci(grade.coerceIn(1, 8))
            MojBrojEngine.mapFromSupabase(rows, grade)
        } catch (e: Exception) {
            // The failure is logged and swallowed, so callers see the same empty list for errors
            // as for an empty result.
            Log.w(
                "ZnanjkoRepository",
                "Supabase Moj Broj SELECT failed for grade=${grade}: ${e.message}",
                e
            )
            emptyList()
        }
    }

}

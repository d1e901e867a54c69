/*
 * Records quiz answers in the local store and loads the chess curriculum by merging remote rows
 * with bundled defaults. recordQuizAttempt works out points and coins, updates the question's
 * solve state and its per-key seen count, logs an attempt row and credits the cached profile, then
 * returns the awarded points and coins. fetchChessCurriculum falls back to the bundled lessons and
 * challenges when the remote service is not configured or a fetch throws.
 */
package com.example.data.repository

import android.util.Log
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.chess.PreloadedChessCurriculum
import com.example.data.local.LessonTopicEntity
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.UserProfileEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseService

class ZnanjkoRepository(
    private val dao: ZnanjkoDao,
    private val supabaseService: SupabaseService
) {
    suspend fun recordQuizAttempt(
        topic: LessonTopicEntity,
        section: String,
        question: QuizQuestionEntity,
        isCorrect: Boolean,
        usedHint: Boolean,
        isDoublePoints: Boolean,
        alreadyCountedOnOpen: Boolean
    ): Pair<Int, Int> {
        val points = if (isCorrect) question.points else 0
        // Doubling applies only to correct answers: a 5-point question gives 10 with double
        // points, and a wrong answer gives 0 either way.
        val pointsAwarded = if (isDoublePoints && isCorrect) points * 2 else points
        // Coins are fixed amounts that do not depend on the question's own points.
        val coinsAwarded = if (isCorrect) { if (isDoublePoints) 20 else 10 } else 0
        
        val solveStatus = if (isCorrect) "correct" else "incorrect"
        // If opening the question already counted it as solved, only the result is written, so the
        // solve count does not go up twice.
        if (alreadyCountedOnOpen) {
            dao.recordQuestionResultOnly(question.id, solveStatus)
        } else {
            dao.recordQuestionSolved(question.id, solveStatus)
        }
        val progressKey = question.progressKey()
        val existing = dao.getLocalProgressByKey(progressKey)
        // When counted on open, an existing count of 3 stays 3 and a missing row becomes 1.
        // Otherwise the count goes up by one, starting from question.timesSolved when there is no
        // local row, so timesSolved 2 becomes 3.
        val nextSeen = if (alreadyCountedOnOpen) {
            maxOf(existing?.seenCount ?: 0, 1)
        } else {
            (existing?.seenCount ?: question.timesSolved) + 1
        }
        dao.upsertLocalProgress(
            LocalQuestionProgressEntity(
                progressKey,
                nextSeen,
                isCorrect,
                System.currentTimeMillis()
            )
        )
        dao.insertAttempt(
            QuizAttemptEntity(
                topicId = topic.id,
                topicTitle = topic.title,
                grade = topic.grade,
                subject = topic.subject,
                sectionTitle = section,
                questionId = question.id,
                isCorrect = isCorrect,
                usedHint = usedHint,
                pointsAwarded = pointsAwarded
            )
        )
        // Update local cache profile
        val profile = dao.getProfileOnce()
        // A wrong answer or a missing profile leaves coins and XP unchanged.
        if (profile != null && isCorrect) {
            dao.updateProfile(
                profile.copy(
                    coins = profile.coins + coinsAwarded,
                    xp = profile.xp + pointsAwarded
                )
            )
        }
        // The first value is points and the second is coins.
        return Pair(pointsAwarded, coinsAwarded)
    }

    suspend fun fetchChessCurriculum(): Pair<List<ChessLessonCard>, List<ChessChallengeItem>> {
        val preloadedLessons = PreloadedChessCurriculum.defaultLessons()
        val preloadedChallenges = PreloadedChessCurriculum.defaultChallenges()
        if (!supabaseService.isConfigured()) {
            return preloadedLessons to preloadedChallenges
        }
        // An exception from either fetch or from mapping drops all remote results and returns only
        // the bundled lists.
        return try {
            val subject = "\u0428\u0430\u0445"
            val lekcije = supabaseService.fetchLekcijeBySubject(subject)
            val zadaci = supabaseService.fetchZadaciBySubject(subject)
            val lessons = PreloadedChessCurriculum.mapSupabaseLessons(lekcije)
            // distinctBy keeps the first item for each id, and remote items come first, so a
            // remote entry replaces a bundled one with the same id.
            val challenges = PreloadedChessCurriculum.mapSupabaseChallenges(zadaci)
            (lessons + preloadedLessons).distinctBy { it.id } to
                (challenges + preloadedChallenges).distinctBy { it.id }
        } catch (e: Exception) {
            Log.w("ZnanjkoRepository", "Chess Supabase SELECT failed, using preloaded chess curriculum: ${e.message}", e)
            preloadedLessons to preloadedChallenges
        }
    }

}

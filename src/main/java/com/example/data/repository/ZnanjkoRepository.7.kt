/*
 * Keeps one learner profile and per-item progress in the DAO. Most operations read the current
 * row, then write back a changed copy. Profile updates quietly do nothing if the row is missing,
 * except saveProfile, which creates it. Progress reads combine the stored seen counts into a map,
 * and opening an item raises its stored count.
 */
package com.example.data.repository

import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.UserProfileEntity
import com.example.data.local.ZnanjkoDao

class ZnanjkoRepository(
    private val dao: ZnanjkoDao
) {

    /** Initial insert if profile missing, otherwise updates name and avatar. */
    suspend fun saveProfile(name: String, avatarId: String) {
        val existing = dao.getProfileOnce()
        // A missing profile is created with id 1, 100 coins, 0 XP, level 1 and Cyrillic script. An
        // existing profile keeps those values and only gets the trimmed name and new avatar.
        if (existing == null) {
            dao.upsertProfile(
                UserProfileEntity(
                    id = 1,
                    name = name.trim(),
                    avatarId = avatarId,
                    coins = 100,
                    xp = 0,
                    level = 1,
                    scriptMode = "CYRILLIC"
                )
            )
        } else {
            // Update name and avatar for existing player
            val updated = existing.copy(
                name = name.trim(),
                avatarId = avatarId
            )
            dao.updateProfile(updated)
        }
    }

    suspend fun toggleScriptMode() {
        val existing = dao.getProfileOnce() ?: return
        // Any mode other than "CYRILLIC" switches to "CYRILLIC", so an unexpected stored value
        // resets instead of becoming LATIN.
        val nextMode = if (existing.scriptMode == "CYRILLIC") "LATIN" else "CYRILLIC"
        dao.updateProfile(existing.copy(scriptMode = nextMode))
    }

    /** Subtracts [amount] from coins if balance allows; returns false if insufficient. */
    suspend fun spendCoins(amount: Int): Boolean {
        val existing = dao.getProfileOnce() ?: return false
        // An exact balance is allowed: spending 20 from 20 coins leaves 0 and returns true.
        if (existing.coins < amount) return false
        dao.updateProfile(existing.copy(coins = existing.coins - amount))
        return true
    }

    /**
     * Award coins and XP for completing a flashcard set.
     * Coins: +15 per set; XP: +5 per card.
     */
    suspend fun awardFlashcardCompletion(cardCount: Int) {
        val existing = dao.getProfileOnce() ?: return
        // For example, 12 cards give +60 XP and +15 coins, and add 12 to the completed count.
        // Level is not changed here.
        val xpDelta = cardCount * 5
        dao.updateProfile(
            existing.copy(
                coins = existing.coins + 15,
                xp = existing.xp + xpDelta,
                completedFlashcardsCount = existing.completedFlashcardsCount + cardCount
            )
        )
    }

    /** Keys → best seen depth on device, also stored under alias keys for renamed prefixes. */
    suspend fun getSeenCountMapOnce(): Map<String, Int> {
        val rows = dao.getAllLocalProgressOnce()
        val m = HashMap<String, Int>(rows.size + 8)
        for (r in rows) {
            val c = r.seenCount.coerceAtLeast(0)
            // Negative counts become 0. Keeping the larger value means an alias key that also has
            // its own row ends up with the higher count.
            m[r.questionKey] = maxOf(m[r.questionKey] ?: 0, c)
            // For example, "asocijacija_7" with count 3 also raises "asoc_7" to at least 3.
            if (r.questionKey.startsWith("asocijacija_")) {
                val ak = "asoc_" + r.questionKey.removePrefix("asocijacija_")
                m[ak] = maxOf(m[ak] ?: 0, c)
            } else if (r.questionKey.startsWith("kliker_task_")) {
                val id = r.questionKey.removePrefix("kliker_task_")
                val ck = "klikercic_task_$id"
                m[ck] = maxOf(m[ck] ?: 0, c)
            }
        }
        return m
    }

    /**
     * When the learner opens an item, bump local depth for [questionKey] and,
     * if [quizQuestionId] is positive, the question's seen count as well.
     */
    suspend fun recordItemOpened(questionKey: String, quizQuestionId: Long? = null): Int {
        val prev = dao.getLocalProgressByKey(questionKey)
        // The first open gives 1. The last result is carried over and the timestamp is refreshed.
        val next = (prev?.seenCount ?: 0) + 1
        dao.upsertLocalProgress(
            LocalQuestionProgressEntity(
                questionKey = questionKey,
                seenCount = next,
                lastResult = prev?.lastResult,
                updatedAtMs = System.currentTimeMillis()
            )
        )
        // A null or non-positive id skips the question counter. The returned value is only the
        // local depth.
        if (quizQuestionId != null && quizQuestionId > 0L) {
            dao.incrementQuestionSeen(quizQuestionId)
        }
        return next
    }

}

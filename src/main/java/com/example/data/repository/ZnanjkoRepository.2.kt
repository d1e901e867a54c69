/*
 * Gives the app one entry point to its local store and to the remote service. It exposes each
 * local table as a Flow, fills an empty store with the preloaded curriculum, and gathers the audio
 * URLs named by remote lessons and questions. Callers read data through the flows and call
 * ensureSeeded to populate the store.
 */
package com.example.data.repository

import com.example.data.local.FlashcardEntity
import com.example.data.local.LessonTopicEntity
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.QuizAttemptEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.UserProfileEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseLekcijaDto
import com.example.data.remote.SupabaseService
import com.example.data.remote.SupabaseZadatakDto
import com.example.data.seed.PreloadedCurriculum
import kotlinx.coroutines.flow.Flow

class ZnanjkoRepository(
    private val dao: ZnanjkoDao,
    private val supabaseService: SupabaseService = SupabaseService()
) {
    /**
     * These flows are taken from the DAO once, when the repository is built, so every caller gets
     * the same Flow objects.
     */
    val profileFlow: Flow<UserProfileEntity?> = dao.observeProfile()
    val topicsFlow: Flow<List<LessonTopicEntity>> = dao.observeAllTopics()
    val flashcardsFlow: Flow<List<FlashcardEntity>> = dao.observeAllFlashcards()
    val questionsFlow: Flow<List<QuizQuestionEntity>> = dao.observeAllQuestions()
    val attemptsFlow: Flow<List<QuizAttemptEntity>> = dao.observeAllAttempts()
    val localProgressFlow: Flow<List<LocalQuestionProgressEntity>> = dao.observeAllLocalProgress()

    fun isSupabaseConfigured(): Boolean = supabaseService.isConfigured()

    suspend fun getAllQuestionAudioUrls(): List<String> = dao.getAllQuestionAudioUrls()

    // Gathers every non-blank audio URL from lessons, their cards and questions, without duplicates.
    private fun collectRemoteAudioUrls(
        lessons: List<SupabaseLekcijaDto>,
        questions: List<SupabaseZadatakDto>
    ): List<String> = buildList {
        for (lesson in lessons) {
            // URLs are added in order: each lesson's own URL, then its cards' URLs, then the
            // questions' URLs. Because distinct keeps the first copy, a lesson "a", a card "a" and
            // a question "b" give ["a", "b"].
            lesson.audioUrl?.takeIf { it.isNotBlank() }?.let { add(it) }
            for (card in lesson.kartice) {
                card.audioUrl?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        for (question in questions) {
            question.audioUrl?.takeIf { it.isNotBlank() }?.let { add(it) }
            // Each question adds up to three URLs: its own audio, the audio in its task data, and
            // the celebration audio.
            question.podaciZadatka.audioUrl?.takeIf { it.isNotBlank() }?.let { add(it) }
            question.podaciZadatka.celebrationAudioUrl?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
    }.distinct()

    suspend fun ensureSeeded() {
        // Only the topic count is checked, so any existing topic skips all three inserts, even
        // when flashcards or questions are empty.
        if (dao.getTopicCount() != 0) return
        dao.insertTopics(PreloadedCurriculum.seedTopics())
        dao.insertFlashcards(PreloadedCurriculum.seedFlashcards())
        dao.insertQuestions(PreloadedCurriculum.seedQuestions())
    }

}

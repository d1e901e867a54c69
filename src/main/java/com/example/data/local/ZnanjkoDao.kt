/*
 * Declares the Room queries over profiles, topics, quiz questions, flashcards, attempts, local
 * answer progress and sync watermarks. Reads that return Flow emit again whenever their tables
 * change, while suspend reads return a single snapshot. Every insert uses REPLACE, so a row whose
 * primary key already exists overwrites the old row. Answering a question goes through
 * recordQuestionSolved, which updates the result counters and the seen count in one transaction.
 * The approval updates set is_approved, which filters observeQuestionsForTopic.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ZnanjkoDao {

    // ---- USER PROFILE ----
    @Query("SELECT * FROM profiles WHERE id = 1")
    fun observeProfile(): Flow<UserProfileEntity?>

    /**
     * Returns null until a profile row with id 1 has been inserted.
     */
    @Query("SELECT * FROM profiles WHERE id = 1")
    suspend fun getProfileOnce(): UserProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(profile: UserProfileEntity)

    @Update
    suspend fun updateProfile(profile: UserProfileEntity)

    // ---- TOPICS & LESSONS ----
    @Query("SELECT * FROM lesson_topics ORDER BY ord ASC, title ASC")
    fun observeAllTopics(): Flow<List<LessonTopicEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTopic(topic: LessonTopicEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTopics(topics: List<LessonTopicEntity>)

    @Query("SELECT COUNT(*) FROM lesson_topics")
    suspend fun getTopicCount(): Int

    @Query("SELECT COUNT(*) FROM lesson_topics WHERE grade = :grade")
    suspend fun getTopicCountForGrade(grade: Int): Int

    /**
     * Returns null when the grade has no questions, because MAX over no rows is NULL.
     */
    @Query("SELECT MAX(seq_id) FROM quiz_questions WHERE grade = :grade")
    suspend fun getMaxSeqIdForGrade(grade: Int): Long

    @Query("""
        SELECT * FROM lesson_topics
        WHERE grade = :grade AND subject = :subject AND LOWER(title) = LOWER(:title)
        LIMIT 1
    """)
    /**
     * Grade and subject must match exactly. The title match uses SQLite's LOWER, which folds only
     * ASCII letters, and only the first hit is returned.
     */
    suspend fun getTopicByMetaOnce(grade: Int, subject: String, title: String): LessonTopicEntity?

    // ---- QUIZ QUESTIONS ----
    @Query("SELECT * FROM quiz_questions WHERE topic_id = :topicId AND is_approved = 1 ORDER BY seq_id ASC")
    fun observeQuestionsForTopic(topicId: String): Flow<List<QuizQuestionEntity>>

    /**
     * Lists the least-asked questions first, with the higher id first among ties. Unlike the
     * per-topic query, this one includes unapproved rows.
     */
    @Query("SELECT * FROM quiz_questions ORDER BY asked_count ASC, id DESC")
    fun observeAllQuestions(): Flow<List<QuizQuestionEntity>>

    /**
     * Returns null when no row carries this remote id.
     */
    @Query("SELECT * FROM quiz_questions WHERE remote_id = :remoteId LIMIT 1")
    suspend fun getQuestionByRemoteIdOnce(remoteId: String): QuizQuestionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestions(questions: List<QuizQuestionEntity>)

    @Update
    suspend fun updateQuestion(question: QuizQuestionEntity)

    /**
     * Both updates run in one transaction, so the counters and asked_count change together or not
     * at all.
     */
    @Transaction
    suspend fun recordQuestionSolved(questionId: Long, lastResult: String) {
        recordQuestionResultOnly(questionId, lastResult)
        incrementQuestionSeen(questionId)
    }

    /**
     * Adds 1 to times_correct only for 'CORRECT' and to times_incorrect only for 'INCORRECT'. Any
     * other string changes neither counter but is still stored as last_result. For example,
     * 'CORRECT' turns 3 correct and 1 incorrect into 4 and 1.
     */
    @Query("""
        UPDATE quiz_questions SET
            times_correct = times_correct + CASE WHEN :lastResult = 'CORRECT' THEN 1 ELSE 0 END,
            times_incorrect = times_incorrect + CASE WHEN :lastResult = 'INCORRECT' THEN 1 ELSE 0 END,
            last_result = :lastResult
        WHERE id = :questionId
    """)
    suspend fun recordQuestionResultOnly(questionId: Long, lastResult: String)

    /**
     * Called on its own, this counts a view without touching the result counters.
     */
    @Query("UPDATE quiz_questions SET asked_count = asked_count + 1 WHERE id = :questionId")
    suspend fun incrementQuestionSeen(questionId: Long)

    @Query("DELETE FROM quiz_questions WHERE id = :questionId")
    suspend fun deleteQuestionById(questionId: Long)

    /**
     * Each URL appears once even when several questions share it, and NULL and empty values are
     * left out.
     */
    @Query("SELECT DISTINCT remote_audio_url FROM quiz_questions WHERE remote_audio_url IS NOT NULL AND remote_audio_url != ''")
    suspend fun getAllQuestionAudioUrls(): List<String>

    // ---- FLASHCARDS ----
    @Query("SELECT * FROM flashcards ORDER BY id ASC")
    fun observeAllFlashcards(): Flow<List<FlashcardEntity>>

    /**
     * Section is compared as exact text, which is case-sensitive under SQLite's default collation.
     */
    @Query("SELECT * FROM flashcards WHERE topic_id = :topicId AND section = :section ORDER BY id ASC")
    fun observeFlashcards(topicId: String, section: String): Flow<List<FlashcardEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFlashcards(cards: List<FlashcardEntity>)

    /**
     * Deletes every flashcard row carrying this remote id, not just one.
     */
    @Query("DELETE FROM flashcards WHERE remote_id = :remoteId")
    suspend fun deleteFlashcardsByRemoteId(remoteId: String)

    // ---- QUIZ ATTEMPTS ----
    @Query("SELECT * FROM quiz_attempts ORDER BY attempted_at DESC")
    fun observeAllAttempts(): Flow<List<QuizAttemptEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttempt(attempt: QuizAttemptEntity)

    // ---- LOCAL QUESTION PROGRESS ----
    @Query("SELECT * FROM local_question_progress ORDER BY last_answered_at DESC")
    fun observeAllLocalProgress(): Flow<List<LocalQuestionProgressEntity>>

    /**
     * Sorts the oldest answer first, the reverse order of observeAllLocalProgress.
     */
    @Query("SELECT * FROM local_question_progress ORDER BY last_answered_at ASC")
    suspend fun getAllLocalProgressOnce(): List<LocalQuestionProgressEntity>

    @Query("SELECT * FROM local_question_progress WHERE question_key = :questionKey LIMIT 1")
    suspend fun getLocalProgressByKey(questionKey: String): LocalQuestionProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLocalProgress(progress: LocalQuestionProgressEntity)

    // ---- SYNC WATERMARKS ----
    @Query("SELECT * FROM sync_watermarks WHERE scope = :scope LIMIT 1")
    suspend fun getSyncWatermark(scope: String): SyncWatermarkEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncWatermark(watermark: SyncWatermarkEntity)

    // ---- APPROVALS ----
    @Query("UPDATE lesson_topics SET is_approved = 1 WHERE id = :topicId")
    suspend fun approveTopic(topicId: String)

    @Query("UPDATE quiz_questions SET is_approved = 1 WHERE id = :questionId")
    suspend fun approveQuestion(questionId: Long)

    /**
     * Approves the topic's questions whether or not the topic itself is approved.
     */
    @Query("UPDATE quiz_questions SET is_approved = 1 WHERE topic_id = :topicId")
    suspend fun approveQuestionsForTopic(topicId: String)

    /**
     * With no WHERE clause, this sets is_approved on every topic, not just pending ones.
     */
    @Query("UPDATE lesson_topics SET is_approved = 1")
    suspend fun approveAllPendingTopics()

    /**
     * Also has no WHERE clause, so every question becomes visible to observeQuestionsForTopic.
     */
    @Query("UPDATE quiz_questions SET is_approved = 1")
    suspend fun approveAllPendingQuestions()
}

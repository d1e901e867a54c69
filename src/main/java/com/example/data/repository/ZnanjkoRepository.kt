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
import com.example.data.remote.fetchLekcijeByGrade
import com.example.data.remote.SupabaseZadatakDto
import com.example.data.seed.PreloadedCurriculum
import kotlinx.coroutines.flow.Flow
import android.util.Log
import com.example.data.local.SyncWatermarkEntity
import kotlin.math.absoluteValue
import com.example.data.local.QuestionType
import com.example.data.local.SectionKind
import com.example.data.local.encodeJsonIntList
import com.example.data.local.encodeJsonStringList
import com.example.data.local.stripOptionPrefix
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessLessonCard
import com.example.chess.PreloadedChessCurriculum
import com.example.chess.ChessBotProfile
import com.example.mojbroj.MojBrojChallenge
import com.example.mojbroj.MojBrojEngine
import com.example.asocijacije.AsocijacijaPuzzle
import com.example.asocijacije.AsocijacijeEngine
import com.example.data.remote.SupabaseAppVersionDto
import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicTask
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

private const val TAG = "ZnanjkoRepository"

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

    /*
     * Pulls one grade's lessons and questions from Supabase into the local DAO, using a per-grade
     * sequence watermark so that normally only rows above the highest seen seq id are fetched.
     * syncGradeIncremental first compares the local floor (stored watermark or local max seq) with the
     * remote watermark to decide whether to skip. Otherwise it fetches questions and lessons, merges
     * them through mergeRemoteData, then saves the raised watermark. Failures come back as a
     * SupabaseSyncSummary carrying a warning message instead of being thrown.
     */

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
                isConfigured = false,
                errorMessage = "Приказане су локалне лекције (Supabase кључеви нису подешени)."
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
                    isConfigured = true,
                    fetchedLessonsCount = 0,
                    fetchedQuestionsCount = 0,
                    wasUpToDate = true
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
                        scope = watermarkKey,
                        lastSeqId = newWatermark,
                        updatedAt = System.currentTimeMillis()
                    )
                )
            }

            // Audio URLs come only from the rows fetched in this run and are returned for the
            // caller to handle.
            val audioUrls = collectRemoteAudioUrls(remoteLessons, questions)
            val summary = SupabaseSyncSummary(
                isConfigured = true,
                fetchedLessonsCount = remoteLessons.size,
                fetchedQuestionsCount = questions.size,
                wasUpToDate = remoteLessons.isEmpty() && questions.isEmpty(),
                fetchedAudioUrls = audioUrls
            )
            summary
        } catch (t: Exception) {
            // Exceptions from DAO calls, lesson fetches or the merge end up here and still report
            // attempted as true.
            Log.w("ZnanjkoRepository", "Incremental sync failed for grade=$coercedGrade: ${t.message}", t)
            SupabaseSyncSummary(
                isConfigured = true,
                errorMessage = t.localizedMessage ?: "Није успело освежавање базе са сервера."
            )
        }
    }

    /*
     * Pulls lessons and questions from the remote service into the local store through the DAO. It can
     * do this for every grade at once or for one grade, subject and optional oblast. Each sync first
     * checks that the service is configured, then fetches lessons and questions and passes both lists
     * to mergeRemoteData. That method drops chess entries and some question types before caching.
     * Failures are caught and returned as a SupabaseSyncSummary with an error message. The full sync
     * also stores a watermark for each grade and collects audio URLs to precache.
     */


    /**
     * If configuration is missing, this returns attempted = false with a message saying local
     * lessons are shown.
     */
    suspend fun syncAllFromSupabase(): SupabaseSyncSummary {
        if (!supabaseService.isConfigured()) {
            return SupabaseSyncSummary(
                isConfigured = false,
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
                isConfigured = true,
                fetchedLessonsCount = allRemoteLessons.size,
                fetchedQuestionsCount = allRemoteQuestions.size,
                fetchedAudioUrls = collectRemoteAudioUrls(allRemoteLessons, allRemoteQuestions)
            )
        } catch (exception: Exception) {
            android.util.Log.w("ZnanjkoRepository", "Full Supabase sync failed: ${exception.message}", exception)
            SupabaseSyncSummary(
                isConfigured = true,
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
                isConfigured = false
            )
        }
        return try {
            val remoteLessons = supabaseService.fetchLekcije(grade, subject, oblast)
            val remoteQuestions = supabaseService.fetchZadaci(grade, subject, oblast)
            mergeRemoteData(remoteLessons, remoteQuestions)
            SupabaseSyncSummary(
                isConfigured = true,
                fetchedLessonsCount = remoteLessons.size,
                fetchedQuestionsCount = remoteQuestions.size
            )
        } catch (exception: Exception) {
            android.util.Log.w("ZnanjkoRepository", "Supabase sync failed for grade=$grade, subject=$subject: ${exception.message}", exception)
            SupabaseSyncSummary(
                isConfigured = true,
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

    /*
     * Stores a remote lesson locally as a topic plus its flashcards. `cacheSupabaseLekcijaLocally`
     * finds or creates the topic through `findOrCreateTopicForSupabase`. That lookup checks the
     * caller-owned `topicCache` first, then the database, and inserts a new approved topic only if
     * neither has one. The lesson's existing flashcards are then deleted by key before the new ones
     * are inserted, so storing the same lesson again replaces its cards. Passing one cache map across
     * several lessons avoids repeated database lookups for the same topic.
     */


    private suspend fun findOrCreateTopicForSupabase(
        razred: Int,
        predmet: String,
        oblast: String,
        context: String,
        topicCache: MutableMap<String, LessonTopicEntity>
    ): LessonTopicEntity {
        // A blank area gets a label built from subject and grade, so the cache key, the query and
        // the stored topic all use the same value.
        val cleanOblast = oblast.trim().ifBlank { "$predmet ($razred. разред)" }
        val cacheKey = "${razred}_${predmet}_${cleanOblast}"
        val existingInCache = topicCache[cacheKey]
        if (existingInCache != null) return existingInCache

        val dbTopic = dao.getTopicByMetaOnce(razred, predmet, cleanOblast)
        if (dbTopic != null) {
            // An unapproved topic is approved in the database, and the cached copy is updated too
            // so later cache hits also read as approved.
            if (!dbTopic.isApproved) {
                dao.approveTopic(dbTopic.id)
                val approvedTopic = dbTopic.copy(isApproved = true)
                topicCache[cacheKey] = approvedTopic
                return approvedTopic
            } else {
                topicCache[cacheKey] = dbTopic
                return dbTopic
            }
        }

        // The id depends only on grade and cache key, so the same grade, subject and area always
        // produce the same id, for example "sb_3_" followed by the key's hash.
        val id = "sb_${razred}_${cacheKey.hashCode().absoluteValue}"
        val description = context.ifBlank { "Школска област за $razred. разред ($predmet)." }
        val newTopic = LessonTopicEntity(
            id = id,
            grade = razred,
            subject = predmet,
            title = cleanOblast,
            description = description,
            isAiGenerated = false,
            isApproved = true
        )
        dao.insertTopic(newTopic)
        topicCache[cacheKey] = newTopic
        return newTopic
    }

    private suspend fun cacheSupabaseLekcijaLocally(
        lekcija: SupabaseLekcijaDto,
        topicCache: MutableMap<String, LessonTopicEntity>
    ) {
        // Lessons without cards return here, before any topic is looked up or created.
        if (lekcija.kartice.isEmpty()) return
        val title = lekcija.kartice.firstOrNull()?.naslov ?: ""
        val razred = lekcija.razred
        val predmet = lekcija.predmet
        val oblast = lekcija.oblast
        val context = if (title.isNotBlank()) "Учитељске картице: $title" else ""

        val topic = findOrCreateTopicForSupabase(razred, predmet, oblast, context, topicCache)
        val sectionKey = com.example.data.local.SectionKind.fromSupabaseSekcija(lekcija.sekcija).key
        // Lessons without a usable remote id get a key derived from topic and section
        val supabaseLekcijaKey = lekcija.id?.takeIf { it.isNotBlank() } ?: "sb_lek_${topic.id}_${sectionKey}"

        // Clearing the cards stored under this key first keeps a repeated run from duplicating
        // them.
        dao.deleteFlashcardsByRemoteId(supabaseLekcijaKey)
        
        // Card numbers start at 1: the card at index 0 gets orderIndex 1 and, if its title is
        // blank, "Корак 1".
        val fcEntities = lekcija.kartice.mapIndexed { index, fc ->
            val cardId = index + 1
            // The story falls back to the card text. The content falls back to the story, so
            // content is blank only when both are blank.
            val freeStory = if (fc.imagineStory.isNotBlank()) fc.imagineStory else fc.tekst
            // Any section other than competition is stored as learn.
            com.example.data.local.FlashcardEntity(
                topicId = topic.id,
                section = if (sectionKey == com.example.data.local.SectionKind.COMPETITION.key) com.example.data.local.SectionKind.COMPETITION.key else com.example.data.local.SectionKind.LEARN.key,
                thesis = fc.naslov.ifBlank { "Корак $cardId" },
                explanation = fc.tekst.ifBlank { freeStory },
                example = fc.primer,
                tipBadge = if (sectionKey == com.example.data.local.SectionKind.COMPETITION.key) "Такмичарски трик" else "Учитељ мод #$cardId",
                orderIndex = cardId,
                visualEmoji = fc.visualEmoji.ifBlank { "✨📘" },
                imagineStory = freeStory,
                formalExplanation = fc.tekst,
                commonTrap = fc.zamka,
                remoteId = supabaseLekcijaKey
            )
        }
        dao.insertFlashcards(fcEntities)
    }

    /*
     * Turns a batch of remote task DTOs into local quiz question rows and merges in the learner's
     * stored progress. Each task gets a topic from findOrCreateTopicForSupabase, which shares
     * topicCache across iterations. Options, correct indices, difficulty and points are normalised per
     * task. A task whose remote id already has a row is updated at once. All new rows are collected
     * and inserted together in one batch at the end.
     */
    // This file shows part 5 of 10 of the ZnanjkoRepository class. This part caches
    // Supabase tasks into the local database: it maps each task to a quiz question,
    // merges it with the learner's progress, and then inserts or updates it.
    // Members used here, declared in other parts:
    //   suspend fun findOrCreateTopicForSupabase(grade: Int, subject: String, oblast: String, description: String, topicCache: MutableMap<String, LessonTopicEntity>): LessonTopicEntity


    private suspend fun cacheSupabaseZadaciLocally(
        zadaci: List<SupabaseZadatakDto>,
        localProgressMap: Map<String, LocalQuestionProgressEntity>,
        topicCache: MutableMap<String, LessonTopicEntity>
    ) {
        // Holds only brand-new rows, because existing rows are updated inside the loop.
        val entities = mutableListOf<QuizQuestionEntity>()

        for (dto in zadaci) {
            // Logic for topic lookup / creation
            val topic = findOrCreateTopicForSupabase(dto.razred, dto.predmet, dto.oblast, "Задаци за вежбање и проверу знања.", topicCache)
            
            val sectionKey = SectionKind.fromSupabaseSekcija(dto.sekcija).key
            val typeKey = QuestionType.fromKey(dto.tipPitanja)
            // CLICK_ELEMENT tasks prefer elementiZaKlik and fall back to opcije when it is empty,
            // while every other type does the reverse. Whichever list wins has its prefix stripped
            // from each entry.
            val options = if (typeKey == QuestionType.CLICK_ELEMENT) {
                dto.podaciZadatka.elementiZaKlik.ifEmpty { dto.podaciZadatka.opcije }
            } else {
                dto.podaciZadatka.opcije.ifEmpty { dto.podaciZadatka.elementiZaKlik }
            }.map { stripOptionPrefix(it) }
            
            val correctAnswers = dto.podaciZadatka.tacanOdgovor
            // Indices are checked against the final options list, so an index into the unused list
            // is dropped. For example, with 3 options, [2, 5, -1, 2] becomes [2].
            val correctIndices = dto.podaciZadatka.tacanOdgovorIndeksi.filter { it >= 0 && it < options.size }.distinct()
            // Out-of-range values are clamped, so 0 becomes 1 and 7 becomes 5.
            val difficulty = dto.tezina.coerceIn(1, 5)
            // Competition tasks are worth a flat 40. Other tasks earn 10 plus 5 per difficulty
            // level, from 15 to 35; difficulty 3 gives 25.
            val points = if (sectionKey == SectionKind.COMPETITION.key) 40 else 10 + (difficulty * 5)
            // A blank remote id is treated as missing
            val remoteId = dto.id?.takeIf { it.isNotBlank() }
            // Without a usable remote id there is no progress, so solvedCount is 0 and status is
            // null. existingQuestion is then also null, so the task is always inserted as a new
            // row.
            val progress = remoteId?.let { localProgressMap[it] }
            val solvedCount = progress?.timesSolved ?: 0
            // The boolean last result becomes the string status stored on the row. It stays null
            // when there is no progress.
            val progressStatus = when (progress?.lastResult) {
                true -> "correct"
                false -> "incorrect"
                null -> null
            }

            // Check if question in database already
            val existingQuestion = remoteId?.let { dao.getQuestionByRemoteIdOnce(it) }
            
            if (existingQuestion == null) {
                entities += QuizQuestionEntity(
                    topicId = topic.id,
                    section = sectionKey,
                    type = typeKey.key,
                    prompt = dto.podaciZadatka.pitanje,
                    optionsJson = encodeJsonStringList(options),
                    correctAnswersJson = encodeJsonStringList(correctAnswers),
                    hint = dto.podaciZadatka.hint,
                    explanation = dto.podaciZadatka.objasnjenje,
                    difficulty = difficulty,
                    points = points,
                    timesSolved = solvedCount,
                    lastResult = progressStatus,
                    isApproved = true,
                    remoteId = remoteId,
                    correctIndicesJson = encodeJsonIntList(correctIndices),
                    audioUrl = dto.audioUrl ?: dto.podaciZadatka.audioUrl,
                    seqId = dto.seqId
                )
            } else {
                // The update never lowers timesSolved and keeps the row's earlier lastResult when
                // no progress was found. remoteId is not in the copy, so it stays as
                // stored.
                dao.updateQuestion(existingQuestion.copy(
                    topicId = topic.id,
                    section = sectionKey,
                    type = typeKey.key,
                    prompt = dto.podaciZadatka.pitanje,
                    optionsJson = encodeJsonStringList(options),
                    correctAnswersJson = encodeJsonStringList(correctAnswers),
                    correctIndicesJson = encodeJsonIntList(correctIndices),
                    hint = dto.podaciZadatka.hint,
                    explanation = dto.podaciZadatka.objasnjenje,
                    difficulty = difficulty,
                    points = points,
                    timesSolved = maxOf(existingQuestion.timesSolved, solvedCount),
                    lastResult = progressStatus ?: existingQuestion.lastResult,
                    isApproved = true,
                    audioUrl = dto.audioUrl ?: dto.podaciZadatka.audioUrl,
                    // Keep the newest sequence index
                    seqId = maxOf(existingQuestion.seqId, dto.seqId)
                ))
            }
        }
        // Skips the DAO call when every task matched an existing row.
        if (entities.isNotEmpty()) {
            dao.insertQuestions(entities)
        }
    }

    /*
     * Keeps one learner profile and per-item progress in the DAO. Most operations read the current
     * row, then write back a changed copy. Profile updates quietly do nothing if the row is missing,
     * except saveProfile, which creates it. Progress reads combine the stored seen counts into a map,
     * and opening an item raises its stored count.
     */


    /** Initial insert if profile missing, otherwise updates name and avatar. */
    suspend fun saveProfile(name: String, avatarId: String) {
        val existing = dao.getProfileOnce()
        // A missing profile is created with id 1, 100 coins, 0 XP and Cyrillic script. An
        // existing profile keeps those values and only gets the trimmed name and new avatar.
        if (existing == null) {
            dao.upsertProfile(
                UserProfileEntity(
                    id = 1,
                    name = name.trim(),
                    avatarId = avatarId,
                    coins = 100,
                    xp = 0,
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
        val map = HashMap<String, Int>(rows.size + 8)
        for (row in rows) {
            val seenCount = row.seenCount.coerceAtLeast(0)
            // Negative counts become 0. Keeping the larger value means an alias key that also has
            // its own row ends up with the higher count.
            map[row.questionKey] = maxOf(map[row.questionKey] ?: 0, seenCount)
            // For example, "asocijacija_7" with count 3 also raises "asoc_7" to at least 3.
            if (row.questionKey.startsWith("asocijacija_")) {
                val aliasKey = "asoc_" + row.questionKey.removePrefix("asocijacija_")
                map[aliasKey] = maxOf(map[aliasKey] ?: 0, seenCount)
            } else if (row.questionKey.startsWith("kliker_task_")) {
                val id = row.questionKey.removePrefix("kliker_task_")
                val aliasKey = "klikercic_task_$id"
                map[aliasKey] = maxOf(map[aliasKey] ?: 0, seenCount)
            }
        }
        return map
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
                timesSolved = next,
                lastResult = prev?.lastResult,
                updatedAt = System.currentTimeMillis()
            )
        )
        // A null or non-positive id skips the question counter. The returned value is only the
        // local depth.
        if (quizQuestionId != null && quizQuestionId > 0L) {
            dao.incrementQuestionSeen(quizQuestionId)
        }
        return next
    }

    /*
     * Records quiz answers in the local store and loads the chess curriculum by merging remote rows
     * with bundled defaults. recordQuizAttempt works out points and coins, updates the question's
     * solve state and its per-key seen count, logs an attempt row and credits the cached profile, then
     * returns the awarded points and coins. fetchChessCurriculum falls back to the bundled lessons and
     * challenges when the remote service is not configured or a fetch throws.
     */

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
                section = section,
                questionId = question.id,
                isCorrect = isCorrect,
                usedHint = usedHint,
                pointsEarned = pointsAwarded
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

    /*
     * Records chess challenge attempts and bot game results through the DAO, credits XP and coins to
     * the stored profile on success, and loads Moj Broj challenges from Supabase. Each record method
     * writes an attempt row, then reads the profile and writes back an incremented copy. Both return
     * the same XP and coins pair they credit. Challenge loading returns an empty list when Supabase is
     * unconfigured or the request throws.
     */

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
                questionKey = questionId,
                timesSolved = nextSeen,
                lastResult = isCorrect,
                updatedAt = System.currentTimeMillis()
            )
        )
        val gainedCoins = if (isCorrect) challenge.rewardCoins else 0
        // Difficulty 3 gives 45 XP. Wrong answers earn nothing but are still logged below with
        // xpDelta 0.
        val gainedXp = if (isCorrect) challenge.difficulty * 15 else 0
        dao.insertAttempt(
            QuizAttemptEntity(
                topicId = questionId,
                topicTitle = "Шах: ${challenge.titleCyrillic}",
                grade = 0,
                subject = "Шах",
                section = "chess_challenge",
                questionId = challenge.id.hashCode().absoluteValue.toLong(),
                isCorrect = isCorrect,
                usedHint = usedHint,
                pointsEarned = gainedXp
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
                topicId = "chess_bot_${bot.id}",
                topicTitle = "Партија: ${bot.nameCyrillic}",
                grade = 0,
                subject = "Шах",
                section = "chess_game",
                questionId = bot.id.hashCode().absoluteValue.toLong(),
                isCorrect = playerWon,
                usedHint = false,
                pointsEarned = gainedXp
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

    /*
     * Records game results and supplies puzzles for two game modes, working against a local DAO and a
     * remote service. A finished Moj Broj challenge goes to local progress (only for remote
     * challenges), then to an attempt record, then to a profile credit. Asocijacije puzzles come from
     * the remote service merged with a preloaded set. Each profile credit reads the profile once and
     * writes back a copy with the added coins and XP. When no profile exists, the reward is still
     * returned but not credited.
     */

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
                topicId = challenge.progressKey(),
                topicTitle = "Мој Број: циљ ${challenge.targetNumber}",
                grade = challenge.grade,
                subject = "Мој Број",
                section = "moj_broj",
                questionId = Math.abs(challenge.id.hashCode()).toLong(),
                isCorrect = solved,
                usedHint = usedHint,
                pointsEarned = xp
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

    /*
     * Turns a completed Asocijacija puzzle or Klikercic task into a progress row keyed by a string
     * tag. A puzzle completion also writes an attempt row and credits coins and xp to the stored
     * profile. Both completion paths compute the seen count the same way, so a change to one should be
     * mirrored in the other. The remote fetches check the configuration first and report errors
     * through Result instead of throwing.
     */
    // Records puzzle and task completions in local progress and attempts, and fetches
    // the latest app version and the Klikercic content from the remote service.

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
                timesSolved = nextSeenCount,
                lastResult = true,
                updatedAt = System.currentTimeMillis()
            )
        )

        // A negative tile count is clamped to zero, so the minimum reward is 40 coins and 50 xp; 4
        // unopened tiles give 48 coins and 62 xp.
        val coins = 40 + unopenedTilesCount.coerceAtLeast(0) * 2
        val xp = 50 + unopenedTilesCount.coerceAtLeast(0) * 3

        dao.insertAttempt(
            QuizAttemptEntity(
                topicId = tag,
                topicTitle = "Асоцијација: ${puzzle.finalSolution}",
                grade = puzzle.grade,
                subject = "Асоцијације",
                section = "asocijacija",
                questionId = abs(puzzle.id.hashCode()).toLong(),
                isCorrect = true,
                usedHint = usedHint,
                pointsEarned = xp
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
                timesSolved = nextSeenCount,
                lastResult = true,
                updatedAt = System.currentTimeMillis()
            )
        )
    }
}

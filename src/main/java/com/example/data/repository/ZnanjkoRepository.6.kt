/*
 * Turns a batch of remote task DTOs into local quiz question rows and merges in the learner's
 * stored progress. Each task gets a topic from findOrCreateTopicForSupabase, which shares
 * topicCache across iterations. Options, correct indices, difficulty and points are normalised per
 * task. A task whose remote id already has a row is updated at once. All new rows are collected
 * and inserted together in one batch at the end.
 */
package com.example.data.repository

import com.example.data.local.LessonTopicEntity
import com.example.data.local.LocalQuestionProgressEntity
import com.example.data.local.QuestionType
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.SectionKind
import com.example.data.local.ZnanjkoDao
import com.example.data.local.encodeJsonIntList
import com.example.data.local.encodeJsonStringList
import com.example.data.local.stripOptionPrefix
import com.example.data.remote.SupabaseZadatakDto

// This file shows part 5 of 10 of the ZnanjkoRepository class. This part caches
// Supabase tasks into the local database: it maps each task to a quiz question,
// merges it with the learner's progress, and then inserts or updates it.
// Members used here, declared in other parts:
//   suspend fun findOrCreateTopicForSupabase(grade: Int, subject: String, oblast: String, description: String, topicCache: MutableMap<String, LessonTopicEntity>): LessonTopicEntity
class ZnanjkoRepository(
    private val dao: ZnanjkoDao
) {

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
            }.map { it.stripOptionPrefix() }
            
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
                    sectionKey = sectionKey,
                    typeKey = typeKey.key,
                    pitanje = dto.podaciZadatka.pitanje,
                    opcijeJson = encodeJsonStringList(options),
                    tacanOdgovorJson = encodeJsonStringList(correctAnswers),
                    hint = dto.podaciZadatka.hint,
                    objasnjenje = dto.podaciZadatka.objasnjenje,
                    tezina = difficulty,
                    poeni = points,
                    timesSolved = solvedCount,
                    lastResult = progressStatus,
                    active = true,
                    supabaseZadatakId = remoteId,
                    tacanOdgovorIndeksiJson = encodeJsonIntList(correctIndices),
                    audioUrl = dto.audioUrl ?: dto.podaciZadatka.audioUrl,
                    seqId = dto.seqId
                )
            } else {
                // The update never lowers timesSolved and keeps the row's earlier lastResult when
                // no progress was found. supabaseZadatakId is not in the copy, so it stays as
                // stored.
                dao.updateQuestion(existingQuestion.copy(
                    topicId = topic.id,
                    sectionKey = sectionKey,
                    typeKey = typeKey.key,
                    pitanje = dto.podaciZadatka.pitanje,
                    opcijeJson = encodeJsonStringList(options),
                    tacanOdgovorJson = encodeJsonStringList(correctAnswers),
                    tacanOdgovorIndeksiJson = encodeJsonIntList(correctIndices),
                    hint = dto.podaciZadatka.hint,
                    objasnjenje = dto.podaciZadatka.objasnjenje,
                    tezina = difficulty,
                    poeni = points,
                    timesSolved = maxOf(existingQuestion.timesSolved, solvedCount),
                    lastResult = progressStatus ?: existingQuestion.lastResult,
                    active = true,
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

}

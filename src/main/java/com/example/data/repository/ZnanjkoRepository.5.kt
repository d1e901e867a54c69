/*
 * Stores a remote lesson locally as a topic plus its flashcards. `cacheSupabaseLekcijaLocally`
 * finds or creates the topic through `findOrCreateTopicForSupabase`. That lookup checks the
 * caller-owned `topicCache` first, then the database, and inserts a new approved topic only if
 * neither has one. The lesson's existing flashcards are then deleted by key before the new ones
 * are inserted, so storing the same lesson again replaces its cards. Passing one cache map across
 * several lessons avoids repeated database lookups for the same topic.
 */
package com.example.data.repository

import com.example.data.local.LessonTopicEntity
import com.example.data.local.ZnanjkoDao
import com.example.data.remote.SupabaseLekcijaDto
import kotlin.math.absoluteValue

class ZnanjkoRepository(private val dao: ZnanjkoDao) {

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
            razred = razred,
            predmet = predmet,
            oblast = cleanOblast,
            description = description,
            isCustom = false,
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
                sectionType = if (sectionKey == com.example.data.local.SectionKind.COMPETITION.key) com.example.data.local.SectionKind.COMPETITION.key else com.example.data.local.SectionKind.LEARN.key,
                title = fc.naslov.ifBlank { "Корак $cardId" },
                content = fc.tekst.ifBlank { freeStory },
                example = fc.primer,
                challenge = if (sectionKey == com.example.data.local.SectionKind.COMPETITION.key) "Такмичарски трик" else "Учитељ мод #$cardId",
                orderIndex = cardId,
                imageEmoji = fc.visualEmoji.ifBlank { "✨📘" },
                imagineStory = freeStory,
                imagineInput = fc.tekst,
                imagineOutput = fc.zamka,
                supabaseLekcijaKey = supabaseLekcijaKey
            )
        }
        dao.insertFlashcards(fcEntities)
    }

}

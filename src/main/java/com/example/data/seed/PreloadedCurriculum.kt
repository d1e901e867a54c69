/*
 * The bundled starter content that fills an empty store before any Supabase sync: the subjects
 * offered per grade and one small topic with cards and questions of each answer type.
 */
package com.example.data.seed

import com.example.data.local.FlashcardEntity
import com.example.data.local.LessonTopicEntity
import com.example.data.local.QuestionType
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.SectionKind
import com.example.data.local.encodeJsonIntList
import com.example.data.local.encodeJsonStringList

/**
 * Every function builds new lists on each call. All seeded cards and questions point to the one
 * topic TOPIC_ID, which links them to it.
 */
object PreloadedCurriculum {
    private const val MATH = "Математика"
    private const val SERBIAN = "Српски језик и књижевност"
    private const val TOPIC_ID = "seed_1_sabiranje"

    /**
     * Grades 1 to 4 get three subjects and grades 5 to 8 five; a grade outside 1..8 has no entry,
     * so a lookup for it gives null.
     */
    val defaultSubjectsByGrade: Map<Int, List<String>> = (1..8).associateWith { grade ->
        when {
            grade <= 4 -> listOf(MATH, SERBIAN, "Свет око нас")
            else -> listOf(MATH, SERBIAN, "Биологија", "Историја", "Географија")
        }
    }

    fun seedTopics(): List<LessonTopicEntity> = listOf(
        LessonTopicEntity(TOPIC_ID, 1, MATH, "Сабирање до 10", "Сабирамо бројеве до 10.")
    )

    fun seedFlashcards(): List<FlashcardEntity> = listOf(
        FlashcardEntity(
            topicId = TOPIC_ID, section = SectionKind.LEARN.key, thesis = "Сабирање спаја две групе",
            explanation = "Када саберемо 2 и 3, бројимо све заједно.", example = "2 + 3 = 5", orderIndex = 0
        ),
        FlashcardEntity(
            topicId = TOPIC_ID, section = SectionKind.LEARN.key, thesis = "Нула не мења број",
            explanation = "Ако броју додамо 0, добијамо исти број.", example = "7 + 0 = 7", orderIndex = 1
        )
    )

    /**
     * The correct lists are indices into options. The text-input question has no options and gives
     * its answer through typed instead.
     */
    fun seedQuestions(): List<QuizQuestionEntity> = listOf(
        question(QuestionType.SINGLE_CHOICE, "Колико је 2 + 3?", listOf("4", "5", "6"), listOf(1), "Бројимо прсте."),
        question(QuestionType.MULTIPLE_CHOICE, "Који збирови су 6?", listOf("3 + 3", "4 + 1", "5 + 1"), listOf(0, 2), "Провери сваки збир."),
        question(QuestionType.TEXT_INPUT, "Колико је 7 + 0?", emptyList(), emptyList(), "Нула не мења број.", typed = "7")
    )

    /**
     * correctAnswersJson holds answer texts, not indices: for options 3 + 3, 4 + 1, 5 + 1 with
     * correct [0, 2] it stores "3 + 3" and "5 + 1", and the explanation ends "3 + 3, 5 + 1". When
     * typed is set it alone is the answer, while correctIndicesJson still gets the given index
     * list. An index outside options throws IndexOutOfBoundsException.
     */
    private fun question(
        type: QuestionType, prompt: String, options: List<String>, correct: List<Int>, hint: String, typed: String? = null
    ) = QuizQuestionEntity(
        topicId = TOPIC_ID,
        section = SectionKind.QUIZ.key,
        type = type.key,
        prompt = prompt,
        optionsJson = encodeJsonStringList(options),
        correctAnswersJson = encodeJsonStringList(typed?.let(::listOf) ?: correct.map { options[it] }),
        hint = hint,
        explanation = "$prompt — ${typed ?: correct.joinToString { options[it] }}",
        correctIndicesJson = encodeJsonIntList(correct)
    )
}

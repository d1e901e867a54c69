/*
 * Builds the string keys that record which content has been shown. Each kind of content gets its
 * own prefix, so equal ids of different kinds don't collide. School questions reuse their progress
 * key.
 */
package com.example.util

import com.example.data.local.QuizQuestionEntity

object ContentRotationKeys {
    fun schoolQuestion(question: QuizQuestionEntity): String = question.progressKey()

    fun klikercicStory(id: String): String = "klikercic_story_$id"

    fun klikercicTask(id: String): String = "klikercic_task_$id"

    fun chessChallenge(id: String): String = "chess_$id"

    fun asocijacija(id: String): String = "asoc_$id"

    fun mojBroj(id: String): String = "moj_broj_$id"
}

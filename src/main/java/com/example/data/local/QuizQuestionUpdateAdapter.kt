/*
 * Updates an existing quiz question in place, setting all eighteen columns from the entity and
 * matching the row by id. With OR ABORT, a constraint violation fails this statement with an
 * error. There is no nullif here, so an id of 0 matches only a row whose id is 0, and an id that
 * matches no row writes nothing.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class QuizQuestionUpdateAdapter() : EntityDeleteOrUpdateAdapter<QuizQuestionEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `quiz_questions` SET `id` = ?,`topicId` = ?,`section` = ?,`type` = ?,`prompt` = ?,`optionsJson` = ?,`correctAnswersJson` = ?,`hint` = ?,`explanation` = ?,`difficulty` = ?,`points` = ?,`times_solved` = ?,`last_result` = ?,`is_approved` = ?,`remote_id` = ?,`correct_indices_json` = ?,`audio_url` = ?,`seq_id` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: QuizQuestionEntity) {
    // This sets the id column to its own value, since placeholder 19 matches on the same id.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.topicId)
    statement.bindText(3, entity.section)
    statement.bindText(4, entity.type)
    statement.bindText(5, entity.prompt)
    statement.bindText(6, entity.optionsJson)
    statement.bindText(7, entity.correctAnswersJson)
    statement.bindText(8, entity.hint)
    statement.bindText(9, entity.explanation)
    statement.bindLong(10, entity.difficulty.toLong())
    statement.bindLong(11, entity.points.toLong())
    statement.bindLong(12, entity.timesSolved.toLong())
    // A null lastResult clears the column to SQL NULL rather than leaving its old value.
    val _tmplastResult: String? = entity.lastResult
    if (_tmplastResult == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmplastResult)
    }
    // is_approved is written as 1 or 0.
    val _tmp_1: Int = if (entity.isApproved) 1 else 0
    statement.bindLong(14, _tmp_1.toLong())
    // A null remoteId or audioUrl likewise overwrites the stored value with NULL.
    val _tmpremoteId: String? = entity.remoteId
    if (_tmpremoteId == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpremoteId)
    }
    statement.bindText(16, entity.correctIndicesJson)
    val _tmpaudioUrl: String? = entity.audioUrl
    if (_tmpaudioUrl == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpaudioUrl)
    }
    statement.bindLong(18, entity.seqId)
    // Placeholder 19 feeds the WHERE clause; with placeholder 1 bound to the same value, the key
    // never changes through this adapter.
    statement.bindLong(19, entity.id.toLong())
  }
}

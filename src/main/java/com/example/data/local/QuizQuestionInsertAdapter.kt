/*
 * Inserts or replaces a quiz question row, binding eighteen values in the column list's order. The
 * nullable text fields lastResult, remoteId and audioUrl become SQL NULL when absent, and the
 * approval flag is stored as 1 or 0.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class QuizQuestionInsertAdapter : EntityInsertAdapter<QuizQuestionEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `quiz_questions` (`id`,`topicId`,`section`,`type`,`prompt`,`optionsJson`,`correctAnswersJson`,`hint`,`explanation`,`difficulty`,`points`,`times_solved`,`last_result`,`is_approved`,`remote_id`,`correct_indices_json`,`audio_url`,`seq_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: QuizQuestionEntity) {
    // nullif(?, 0) in the query turns id 0 into NULL so SQLite allocates a fresh id; a nonzero id
    // targets that row and replaces it.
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
    // Null here is bound as SQL NULL, not as empty text, so a missing result stays distinguishable
    // in the column.
    val _tmplastResult: String? = entity.lastResult
    if (_tmplastResult == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmplastResult)
    }
    // is_approved holds 1 for true and 0 for false.
    val _tmp_2: Int = if (entity.isApproved) 1 else 0
    statement.bindLong(14, _tmp_2.toLong())
    val _tmpremoteId: String? = entity.remoteId
    if (_tmpremoteId == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpremoteId)
    }
    // Unlike its nullable neighbours, this JSON text is always bound as a value.
    statement.bindText(16, entity.correctIndicesJson)
    val _tmpaudioUrl: String? = entity.audioUrl
    if (_tmpaudioUrl == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpaudioUrl)
    }
    // seqId is already a Long and needs no widening.
    statement.bindLong(18, entity.seqId)
  }
}

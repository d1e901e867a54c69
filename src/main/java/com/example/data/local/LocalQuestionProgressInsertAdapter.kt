/*
 * Stores per-question progress keyed by question_key; writing the same key again replaces its
 * solve count, last result and timestamp in one statement.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class LocalQuestionProgressInsertAdapter() : EntityInsertAdapter<LocalQuestionProgressEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `local_question_progress` (`question_key`,`times_solved`,`last_result`,`updated_at`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LocalQuestionProgressEntity) {
    statement.bindText(1, entity.questionKey)
    statement.bindLong(2, entity.timesSolved.toLong())
    // lastResult has three states: null stays SQL NULL, true becomes 1 and false becomes 0, so a
    // missing result is kept apart from a false one.
    val _tmplastResult: Boolean? = entity.lastResult
    val _tmp: Int?
    if (_tmplastResult == null) {
      _tmp = null
    } else {
      _tmp = if (_tmplastResult) 1 else 0
    }
    if (_tmp == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmp.toLong())
    }
    statement.bindLong(4, entity.updatedAt)
  }
}

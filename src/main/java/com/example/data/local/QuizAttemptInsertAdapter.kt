/*
 * Records one quiz attempt as a row of quiz_attempts, binding eleven values in the column list's
 * order, with the id passed through nullif and the two flags stored as 1 or 0.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class QuizAttemptInsertAdapter : EntityInsertAdapter<QuizAttemptEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `quiz_attempts` (`id`,`topicId`,`topicTitle`,`grade`,`subject`,`section`,`questionId`,`isCorrect`,`usedHint`,`pointsEarned`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: QuizAttemptEntity) {
    // An id of 0 becomes NULL through nullif(?, 0), so SQLite assigns the next row id; a nonzero
    // id replaces that attempt.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.topicId)
    statement.bindText(3, entity.topicTitle)
    statement.bindLong(4, entity.grade.toLong())
    statement.bindText(5, entity.subject)
    statement.bindText(6, entity.section)
    statement.bindLong(7, entity.questionId.toLong())
    // isCorrect and usedHint are stored as 1 for true and 0 for false, since SQLite has no boolean
    // type.
    val _tmp: Int = if (entity.isCorrect) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    val _tmp_1: Int = if (entity.usedHint) 1 else 0
    statement.bindLong(9, _tmp_1.toLong())
    statement.bindLong(10, entity.pointsEarned.toLong())
    statement.bindLong(11, entity.timestamp)
  }
}

/*
 * Writes a lesson topic as one row of lesson_topics, binding its fields to the eight placeholders
 * in the column list's order; INSERT OR REPLACE overwrites a row with the same text id.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class LessonTopicInsertAdapter : EntityInsertAdapter<LessonTopicEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `lesson_topics` (`id`,`grade`,`subject`,`title`,`description`,`isAiGenerated`,`is_approved`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LessonTopicEntity) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.grade.toLong())
    statement.bindText(3, entity.subject)
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.description)
    // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false.
    val _tmp: Int = if (entity.isAiGenerated) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    val _tmp_1: Int = if (entity.isApproved) 1 else 0
    statement.bindLong(7, _tmp_1.toLong())
    statement.bindLong(8, entity.createdAt)
  }
}

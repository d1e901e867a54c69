/*
 * Inserts or replaces a flashcard row, binding thirteen values in the column list's order; the id
 * column is wrapped in nullif so a zero id yields a new row.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class FlashcardInsertAdapter : EntityInsertAdapter<FlashcardEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `flashcards` (`id`,`topicId`,`section`,`thesis`,`explanation`,`example`,`tipBadge`,`orderIndex`,`visual_emoji`,`imagine_story`,`formal_explanation`,`common_trap`,`remote_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FlashcardEntity) {
    // Because the query reads this as nullif(?, 0), an id of 0 becomes NULL and SQLite assigns a
    // new row id, while any other id writes or replaces that row; for example, id 0 adds a new
    // card, id 7 overwrites card 7.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.topicId)
    statement.bindText(3, entity.section)
    statement.bindText(4, entity.thesis)
    statement.bindText(5, entity.explanation)
    statement.bindText(6, entity.example)
    statement.bindText(7, entity.tipBadge)
    statement.bindLong(8, entity.orderIndex.toLong())
    statement.bindText(9, entity.visualEmoji)
    statement.bindText(10, entity.imagineStory)
    statement.bindText(11, entity.formalExplanation)
    statement.bindText(12, entity.commonTrap)
    // remoteId is nullable, so it is bound as SQL NULL when absent rather than as text.
    val _tmpremoteId: String? = entity.remoteId
    if (_tmpremoteId == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpremoteId)
    }
  }
}

/*
 * Binds a user profile entity's fields, in column order, to an insert for the user_profile table;
 * INSERT OR REPLACE rewrites any row that already has the same id.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class UserProfileInsertAdapter : EntityInsertAdapter<UserProfileEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `user_profile` (`id`,`name`,`avatarId`,`coins`,`xp`,`streakDays`,`scriptMode`,`completedFlashcardsCount`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
    // The id goes in as given, without nullif, so it always names the exact row to write or
    // replace.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.avatarId)
    statement.bindLong(4, entity.coins.toLong())
    statement.bindLong(5, entity.xp.toLong())
    statement.bindLong(6, entity.streakDays.toLong())
    statement.bindText(7, entity.scriptMode)
    statement.bindLong(8, entity.completedFlashcardsCount.toLong())
  }
}

/*
 * Updates an existing user_profile row by id, setting all eight columns from the entity. With OR
 * ABORT, a constraint violation fails this statement with an error, and if no row has the id,
 * nothing is written.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class UserProfileUpdateAdapter : EntityDeleteOrUpdateAdapter<UserProfileEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `user_profile` SET `id` = ?,`name` = ?,`avatarId` = ?,`coins` = ?,`xp` = ?,`streakDays` = ?,`scriptMode` = ?,`completedFlashcardsCount` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.avatarId)
    statement.bindLong(4, entity.coins.toLong())
    statement.bindLong(5, entity.xp.toLong())
    statement.bindLong(6, entity.streakDays.toLong())
    statement.bindText(7, entity.scriptMode)
    statement.bindLong(8, entity.completedFlashcardsCount.toLong())
    // The ninth placeholder feeds the WHERE clause with the same id as the first, so the row is
    // matched by its id and that id is left unchanged.
    statement.bindLong(9, entity.id.toLong())
  }
}

/*
 * Saves the last sequence id reached for a sync scope; writing a scope that already exists
 * replaces its stored value and timestamp.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncWatermarkInsertAdapter() : EntityInsertAdapter<SyncWatermarkEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sync_watermarks` (`scope`,`last_seq_id`,`updated_at`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncWatermarkEntity) {
    statement.bindText(1, entity.scope)
    statement.bindLong(2, entity.lastSeqId)
    statement.bindLong(3, entity.updatedAt)
  }
}

/*
 * Room row keyed by scope, holding a sequence id that starts at 0 and an update time in
 * milliseconds.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_watermarks")
data class SyncWatermarkEntity(
    @PrimaryKey val scope: String,
    val lastSeqId: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
)

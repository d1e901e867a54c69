/*
 * Room row for the user profile, kept at id 1 to match the DAO's profile queries, and starting
 * with 100 coins and a 1-day streak.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profiles")
data class UserProfileEntity(
    @PrimaryKey val id: Int = 1, // Singleton profile
    val name: String,
    val avatarId: String,
    val coins: Int = 100,
    val xp: Int = 0,
    val streakDays: Int = 1,
    val scriptMode: String = "CYRILLIC",
    val completedFlashcardsCount: Int = 0
)

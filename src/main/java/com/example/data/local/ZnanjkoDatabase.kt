/*
 * Declares the Room database over seven entity tables at schema version 8 and hands out one shared
 * instance per process through getInstance, built lazily on the first call and reused after that.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        LessonTopicEntity::class,
        FlashcardEntity::class,
        QuizQuestionEntity::class,
        QuizAttemptEntity::class,
        UserProfileEntity::class,
        LocalQuestionProgressEntity::class,
        SyncWatermarkEntity::class
    ],
    version = 8,
    exportSchema = true
)
abstract class ZnanjkoDatabase : RoomDatabase() {
    /**
     * Room generates the body of this accessor.
     */
    abstract fun znanjkoDao(): ZnanjkoDao

    companion object {
        @Volatile
        private var INSTANCE: ZnanjkoDatabase? = null

        fun getInstance(context: Context): ZnanjkoDatabase {
            // Double-checked locking: re-read the instance once the lock is held
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        ZnanjkoDatabase::class.java,
                        "znanjko_local.db"
                    )
                        .fallbackToDestructiveMigration(true)
                        .build()
                    // Assigned only after build finishes and while the lock is held, so other
                    // callers never see a partly built instance.
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}

/*
 * Defines and checks the on-disk schema of a Room database with seven tables, and hands out its
 * single data-access object. Room drives it through the open delegate: on a fresh file it calls
 * createAllTables, on every open it calls onOpen, and it runs onValidateSchema to compare each
 * live table against the expected layout. The schema knowledge is kept in several places that must
 * agree: the CREATE statements, the expected TableInfo objects, the table list of the invalidation
 * tracker and the clear list. The DAO is built lazily from this database instance and reused
 * afterwards.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Concrete Room database for ZnanjkoDatabase; every table name, column type and nullability below
 * must stay consistent across createAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, or opening or observing the database will fail or go out of sync.
 */
class ZnanjkoDatabase_Impl : ZnanjkoDatabase() {
  /**
   * Built on first access only, passing this database so the DAO runs its queries through it.
   * Kotlin's default lazy is synchronized, so concurrent first callers still share one instance.
   */
  private val _znanjkoDao: Lazy<ZnanjkoDao> = lazy {
    ZnanjkoDao_Impl(this)
  }

  /**
   * Returns the delegate Room consults when opening the file; it is not kept in a field, so each
   * call builds a new anonymous object.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 4 is the schema version Room compares with the file's stored version. The first hash is
    // the same string written into room_master_table in createAllTables, so the two literals must
    // change together whenever any table changes.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "0359da67fc957382d04925b9a2e67912", "578e5bf089db7b602bdb5c2d195f998b") {
      // Uses IF NOT EXISTS, so rerunning it over existing tables leaves them and their rows
      // untouched; the column lists here must match the TableInfo entries in onValidateSchema
      // exactly.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_profile` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `avatarId` TEXT NOT NULL, `coins` INTEGER NOT NULL, `xp` INTEGER NOT NULL, `streakDays` INTEGER NOT NULL, `scriptMode` TEXT NOT NULL, `completedFlashcardsCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lesson_topics` (`id` TEXT NOT NULL, `grade` INTEGER NOT NULL, `subject` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `isAiGenerated` INTEGER NOT NULL, `is_approved` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The id column is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it on insert.
        // remote_id is the only nullable column of this table, and it is declared notNull false in
        // validation as well.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flashcards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topicId` TEXT NOT NULL, `section` TEXT NOT NULL, `thesis` TEXT NOT NULL, `explanation` TEXT NOT NULL, `example` TEXT NOT NULL, `tipBadge` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `visual_emoji` TEXT NOT NULL, `imagine_story` TEXT NOT NULL, `formal_explanation` TEXT NOT NULL, `common_trap` TEXT NOT NULL, `remote_id` TEXT)")
        // Nullable here are last_result, remote_id and audio_url; every other column, including
        // seq_id, is NOT NULL, and inserts without a value for those columns are rejected by
        // SQLite.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiz_questions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topicId` TEXT NOT NULL, `section` TEXT NOT NULL, `type` TEXT NOT NULL, `prompt` TEXT NOT NULL, `optionsJson` TEXT NOT NULL, `correctAnswersJson` TEXT NOT NULL, `hint` TEXT NOT NULL, `explanation` TEXT NOT NULL, `difficulty` INTEGER NOT NULL, `points` INTEGER NOT NULL, `times_solved` INTEGER NOT NULL, `last_result` TEXT, `is_approved` INTEGER NOT NULL, `remote_id` TEXT, `correct_indices_json` TEXT NOT NULL, `audio_url` TEXT, `seq_id` INTEGER NOT NULL)")
        // last_result is an INTEGER here but TEXT in quiz_questions; each table is validated on
        // its own, so changing the type in one table does not touch the other.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_question_progress` (`question_key` TEXT NOT NULL, `times_solved` INTEGER NOT NULL, `last_result` INTEGER, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`question_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiz_attempts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topicId` TEXT NOT NULL, `topicTitle` TEXT NOT NULL, `grade` INTEGER NOT NULL, `subject` TEXT NOT NULL, `section` TEXT NOT NULL, `questionId` INTEGER NOT NULL, `isCorrect` INTEGER NOT NULL, `usedHint` INTEGER NOT NULL, `pointsEarned` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        // Keyed by scope, so each scope holds at most one row carrying its last_seq_id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_watermarks` (`scope` TEXT NOT NULL, `last_seq_id` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
        // Room's bookkeeping table; it is not dropped by dropAllTables and is not cleared by
        // clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on fixed row id 42 keeps exactly one identity row, overwriting any
        // earlier hash instead of adding a duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0359da67fc957382d04925b9a2e67912')")
      }

      // Drops the seven entity tables but leaves room_master_table in place; createAllTables
      // recreates both the tables and the identity row afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `lesson_topics`")
        connection.execSQL("DROP TABLE IF EXISTS `flashcards`")
        connection.execSQL("DROP TABLE IF EXISTS `quiz_questions`")
        connection.execSQL("DROP TABLE IF EXISTS `local_question_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `quiz_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_watermarks`")
      }

      // Nothing extra runs after tables are created for the first time.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the invalidation tracker on this connection so that writes to the tracked tables
      // can notify observers; without it, observed queries would not refresh.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations so any FTS sync triggers are removed before table changes begin.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is needed after migrations finish; schema checking happens separately in
      // onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: user_profile, lesson_topics, flashcards,
      // quiz_questions, local_question_progress, quiz_attempts, sync_watermarks. It returns on the
      // first mismatch, so later tables are not checked once one fails.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsUserProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are column name, SQL type affinity, notNull, primary-key position, default
        // value and origin. A position of 1 marks the first and only primary-key column; 0 means
        // the column is not part of the key.
        _columnsUserProfile.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("avatarId", TableInfo.Column("avatarId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("coins", TableInfo.Column("coins", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("xp", TableInfo.Column("xp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("streakDays", TableInfo.Column("streakDays", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("scriptMode", TableInfo.Column("scriptMode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("completedFlashcardsCount",
            TableInfo.Column("completedFlashcardsCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the live table must have no foreign keys and no indices; adding either
        // to the SQL without adding it here makes validation fail.
        val _foreignKeysUserProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserProfile: TableInfo = TableInfo("user_profile", _columnsUserProfile,
            _foreignKeysUserProfile, _indicesUserProfile)
        // Reads the live table's columns, foreign keys and indices from the open connection so
        // they can be compared field by field.
        val _existingUserProfile: TableInfo = read(connection, "user_profile")
        // A mismatch in any column's type, nullability, primary-key position or default makes
        // equals false. Example: if user_profile on disk had coins as TEXT, the expected INTEGER
        // column would differ, and the method returns false with both descriptions.
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          // The message names the table and the entity class, then prints the expected description
          // followed by the found one, for the caller to report.
          return RoomOpenDelegate.ValidationResult(false, """
              |user_profile(com.example.data.local.UserProfileEntity).
              | Expected:
              |""".trimMargin() + _infoUserProfile + """
              |
              | Found:
              |""".trimMargin() + _existingUserProfile)
        }
        // lesson_topics is keyed by a TEXT id, so the key is supplied by the caller rather than
        // assigned by SQLite.
        val _columnsLessonTopics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLessonTopics.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLessonTopics.put("grade", TableInfo.Column("grade", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLessonTopics.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLessonTopics.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLessonTopics.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLessonTopics.put("isAiGenerated", TableInfo.Column("isAiGenerated", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLessonTopics.put("is_approved", TableInfo.Column("is_approved", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLessonTopics.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLessonTopics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLessonTopics: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLessonTopics: TableInfo = TableInfo("lesson_topics", _columnsLessonTopics,
            _foreignKeysLessonTopics, _indicesLessonTopics)
        val _existingLessonTopics: TableInfo = read(connection, "lesson_topics")
        if (!_infoLessonTopics.equals(_existingLessonTopics)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lesson_topics(com.example.data.local.LessonTopicEntity).
              | Expected:
              |""".trimMargin() + _infoLessonTopics + """
              |
              | Found:
              |""".trimMargin() + _existingLessonTopics)
        }
        val _columnsFlashcards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Declared as primary-key position 1 to match the AUTOINCREMENT key; the AUTOINCREMENT
        // keyword itself is not part of this comparison.
        _columnsFlashcards.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("topicId", TableInfo.Column("topicId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("section", TableInfo.Column("section", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("thesis", TableInfo.Column("thesis", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("example", TableInfo.Column("example", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("tipBadge", TableInfo.Column("tipBadge", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("visual_emoji", TableInfo.Column("visual_emoji", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("imagine_story", TableInfo.Column("imagine_story", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("formal_explanation",
            TableInfo.Column("formal_explanation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("common_trap", TableInfo.Column("common_trap", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false here matches the nullable remote_id in the CREATE statement. Example: a
        // file whose flashcards.remote_id was NOT NULL would report notNull true, fail the equals
        // check, and stop validation at this table.
        _columnsFlashcards.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlashcards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlashcards: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFlashcards: TableInfo = TableInfo("flashcards", _columnsFlashcards,
            _foreignKeysFlashcards, _indicesFlashcards)
        val _existingFlashcards: TableInfo = read(connection, "flashcards")
        if (!_infoFlashcards.equals(_existingFlashcards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |flashcards(com.example.data.local.FlashcardEntity).
              | Expected:
              |""".trimMargin() + _infoFlashcards + """
              |
              | Found:
              |""".trimMargin() + _existingFlashcards)
        }
        val _columnsQuizQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuizQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("topicId", TableInfo.Column("topicId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("section", TableInfo.Column("section", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("prompt", TableInfo.Column("prompt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionsJson", TableInfo.Column("optionsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("correctAnswersJson",
            TableInfo.Column("correctAnswersJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("hint", TableInfo.Column("hint", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("difficulty", TableInfo.Column("difficulty", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("points", TableInfo.Column("points", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("times_solved", TableInfo.Column("times_solved", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // Stored as nullable TEXT in this table, unlike the INTEGER last_result of
        // local_question_progress below.
        _columnsQuizQuestions.put("last_result", TableInfo.Column("last_result", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("is_approved", TableInfo.Column("is_approved", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("correct_indices_json",
            TableInfo.Column("correct_indices_json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("audio_url", TableInfo.Column("audio_url", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // seq_id is the last expected column; the CREATE statement has 18 columns, and this map
        // holds the same 18 entries.
        _columnsQuizQuestions.put("seq_id", TableInfo.Column("seq_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuizQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuizQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuizQuestions: TableInfo = TableInfo("quiz_questions", _columnsQuizQuestions,
            _foreignKeysQuizQuestions, _indicesQuizQuestions)
        val _existingQuizQuestions: TableInfo = read(connection, "quiz_questions")
        if (!_infoQuizQuestions.equals(_existingQuizQuestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |quiz_questions(com.example.data.local.QuizQuestionEntity).
              | Expected:
              |""".trimMargin() + _infoQuizQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingQuizQuestions)
        }
        val _columnsLocalQuestionProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // question_key is a TEXT primary key, so progress rows are unique per key, and inserting
        // the same key twice conflicts unless the insert replaces it.
        _columnsLocalQuestionProgress.put("question_key", TableInfo.Column("question_key", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalQuestionProgress.put("times_solved", TableInfo.Column("times_solved",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Nullable INTEGER, so a row can exist with times_solved set while last_result is still
        // null.
        _columnsLocalQuestionProgress.put("last_result", TableInfo.Column("last_result", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalQuestionProgress.put("updated_at", TableInfo.Column("updated_at", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalQuestionProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalQuestionProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalQuestionProgress: TableInfo = TableInfo("local_question_progress",
            _columnsLocalQuestionProgress, _foreignKeysLocalQuestionProgress,
            _indicesLocalQuestionProgress)
        val _existingLocalQuestionProgress: TableInfo = read(connection, "local_question_progress")
        if (!_infoLocalQuestionProgress.equals(_existingLocalQuestionProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_question_progress(com.example.data.local.LocalQuestionProgressEntity).
              | Expected:
              |""".trimMargin() + _infoLocalQuestionProgress + """
              |
              | Found:
              |""".trimMargin() + _existingLocalQuestionProgress)
        }
        // quiz_attempts copies topicTitle, grade and subject into each row, and no foreign key
        // ties topicId to lesson_topics, so an attempt row does not depend on the topic row still
        // existing.
        val _columnsQuizAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuizAttempts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("topicId", TableInfo.Column("topicId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("topicTitle", TableInfo.Column("topicTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("grade", TableInfo.Column("grade", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("section", TableInfo.Column("section", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("questionId", TableInfo.Column("questionId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("isCorrect", TableInfo.Column("isCorrect", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("usedHint", TableInfo.Column("usedHint", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("pointsEarned", TableInfo.Column("pointsEarned", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuizAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuizAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuizAttempts: TableInfo = TableInfo("quiz_attempts", _columnsQuizAttempts,
            _foreignKeysQuizAttempts, _indicesQuizAttempts)
        val _existingQuizAttempts: TableInfo = read(connection, "quiz_attempts")
        if (!_infoQuizAttempts.equals(_existingQuizAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |quiz_attempts(com.example.data.local.QuizAttemptEntity).
              | Expected:
              |""".trimMargin() + _infoQuizAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingQuizAttempts)
        }
        val _columnsSyncWatermarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // scope is both the primary key and a TEXT column, matching PRIMARY KEY(`scope`) in the
        // CREATE statement.
        _columnsSyncWatermarks.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncWatermarks.put("last_seq_id", TableInfo.Column("last_seq_id", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncWatermarks.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncWatermarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncWatermarks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncWatermarks: TableInfo = TableInfo("sync_watermarks", _columnsSyncWatermarks,
            _foreignKeysSyncWatermarks, _indicesSyncWatermarks)
        val _existingSyncWatermarks: TableInfo = read(connection, "sync_watermarks")
        if (!_infoSyncWatermarks.equals(_existingSyncWatermarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_watermarks(com.example.data.local.SyncWatermarkEntity).
              | Expected:
              |""".trimMargin() + _infoSyncWatermarks + """
              |
              | Found:
              |""".trimMargin() + _existingSyncWatermarks)
        }
        // Reached only after all seven tables match, and passes no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that watches table writes; it has no shadow tables and no views, so both
   * maps stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These seven names must match the created tables; a table left out here would not trigger
    // observer refreshes when it is written.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_profile", "lesson_topics",
        "flashcards", "quiz_questions", "local_question_progress", "quiz_attempts",
        "sync_watermarks")
  }

  /**
   * Deletes the rows from the seven tables without dropping them, and leaves room_master_table
   * alone, so the schema and identity hash survive.
   */
  public override fun clearAllTables() {
    // The false flag goes with the empty foreign-key sets declared in onValidateSchema, where no
    // table references another.
    super.performClear(false, "user_profile", "lesson_topics", "flashcards", "quiz_questions",
        "local_question_progress", "quiz_attempts", "sync_watermarks")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation reports, so Room can check
   * that those converters are supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ZnanjkoDao::class, ZnanjkoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required from the database
   * builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Always returns an empty list, so this class supplies no automatic migrations for any
       * version step.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily created ZnanjkoDao_Impl; the first call constructs it and
   * later calls reuse it.
   */
  public override fun znanjkoDao(): ZnanjkoDao = _znanjkoDao.value
}

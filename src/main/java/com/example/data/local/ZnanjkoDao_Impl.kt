/*
 * Implements ZnanjkoDao on a RoomDatabase by turning each call into hand-bound SQLite statements
 * over seven tables: user_profile, lesson_topics, flashcards, quiz_questions,
 * local_question_progress, quiz_attempts and sync_watermarks. Writes go through insert and update
 * adapters built once in init, or through one-off UPDATE and DELETE statements, and each write
 * runs inside performSuspending as a write transaction. One-shot reads run read-only without a
 * transaction. Observe methods wrap the same read logic in createFlow, so the query runs again
 * whenever one of its named tables changes. Entity reads look up column positions by name before
 * walking rows, turning 1/0 integers into Booleans and SQL NULL into Kotlin null where a field
 * allows it.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase through its constructor and keeps it in db. Every statement runs on the
 * connection that performSuspending or createFlow hands to its block for that one call. The
 * suppression list silences naming warnings for the double-underscore fields and underscored
 * locals used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class ZnanjkoDao_Impl(
  __db: RoomDatabase,
) : ZnanjkoDao {
  /**
   * Shared by every method, but no statement is prepared on it directly; it is only passed to
   * performSuspending or createFlow, which supply the connection.
   */
  private val db: RoomDatabase

  /**
   * Built once in init and reused by upsertProfile. INSERT OR REPLACE means a row that clashes on
   * a unique or primary key is deleted and the new row inserted, so the caller gets
   * replace-on-conflict instead of an error.
   */
  private val __insertAdapterOfUserProfileEntity: EntityInsertAdapter<UserProfileEntity>

  /**
   * Shared by insertTopic and insertTopics; the single-row and list calls use the same SQL text
   * and bind logic.
   */
  private val __insertAdapterOfLessonTopicEntity: EntityInsertAdapter<LessonTopicEntity>

  /**
   * Serves insertFlashcards; its SQL maps a zero id to NULL so that a new card can receive a key
   * from SQLite.
   */
  private val __insertAdapterOfFlashcardEntity: EntityInsertAdapter<FlashcardEntity>

  /**
   * Serves insertQuestions, with the same zero-id rule as the flashcard adapter.
   */
  private val __insertAdapterOfQuizQuestionEntity: EntityInsertAdapter<QuizQuestionEntity>

  /**
   * Serves upsertLocalProgress; these rows carry a text question_key instead of a numeric id.
   */
  private val __insertAdapterOfLocalQuestionProgressEntity:
      EntityInsertAdapter<LocalQuestionProgressEntity>

  /**
   * Serves insertAttempt, which also uses the zero-id rule.
   */
  private val __insertAdapterOfQuizAttemptEntity: EntityInsertAdapter<QuizAttemptEntity>

  /**
   * Serves upsertSyncWatermark, which writes scope, last_seq_id and updated_at together on every
   * call.
   */
  private val __insertAdapterOfSyncWatermarkEntity: EntityInsertAdapter<SyncWatermarkEntity>

  /**
   * Update adapters rewrite an existing row matched by id and leave the table unchanged when no
   * row has that id; this one is used by updateProfile.
   */
  private val __updateAdapterOfUserProfileEntity: EntityDeleteOrUpdateAdapter<UserProfileEntity>

  /**
   * Used by updateQuestion. All eighteen columns are written from the entity, including
   * times_solved and last_result, so values changed by the recordQuestion methods after the entity
   * was read are overwritten.
   */
  private val __updateAdapterOfQuizQuestionEntity: EntityDeleteOrUpdateAdapter<QuizQuestionEntity>
  /**
   * Each adapter pairs the SQL from createQuery with a bind function whose 1-based indices must
   * follow the column list exactly. Adding or reordering a column means changing the string and
   * every bind index after it, or values land in the wrong columns.
   */
  init {
    this.db = __db
    this.__insertAdapterOfUserProfileEntity = object : EntityInsertAdapter<UserProfileEntity>() {
      // Eight placeholders, bound in the order the columns are listed; the caller always supplies
      // id, so no key is assigned here.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_profile` (`id`,`name`,`avatarId`,`coins`,`xp`,`streakDays`,`scriptMode`,`completedFlashcardsCount`) VALUES (?,?,?,?,?,?,?,?)"

      // Int fields are widened with toLong for bindLong; name, avatarId and scriptMode go in as
      // text and are never bound as NULL.
      protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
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
    this.__insertAdapterOfLessonTopicEntity = object : EntityInsertAdapter<LessonTopicEntity>() {
      // id is text supplied by the caller, so unlike flashcards, questions and attempts there is
      // no zero-to-NULL rewrite.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lesson_topics` (`id`,`grade`,`subject`,`title`,`description`,`isAiGenerated`,`is_approved`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds the eight columns in list order; grade is the only Int widened with toLong, while
      // createdAt is already a Long.
      protected override fun bind(statement: SQLiteStatement, entity: LessonTopicEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.grade.toLong())
        statement.bindText(3, entity.subject)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.description)
        // SQLite has no Boolean type, so both flags are stored as 1 for true and 0 for false; the
        // readers further down treat any nonzero value as true.
        val _tmp: Int = if (entity.isAiGenerated) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isApproved) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        // createdAt is the last sort key in observeAllTopics, so it orders topics that share a
        // grade and subject.
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__insertAdapterOfFlashcardEntity = object : EntityInsertAdapter<FlashcardEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL. When id is an integer primary key, SQLite
      // then picks a fresh key, while any other id, say 42, is kept and replaces an existing row
      // 42.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `flashcards` (`id`,`topicId`,`section`,`thesis`,`explanation`,`example`,`tipBadge`,`orderIndex`,`visual_emoji`,`imagine_story`,`formal_explanation`,`common_trap`,`remote_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Every column except remote_id is bound as a non-null value; orderIndex is the only Int
      // widened here.
      protected override fun bind(statement: SQLiteStatement, entity: FlashcardEntity) {
        statement.bindLong(1, entity.id)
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
        // remoteId is the only nullable column in this table. A null is stored as SQL NULL, not as
        // text, so it is never matched by an equality test such as the one in
        // deleteFlashcardsByRemoteId.
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRemoteId)
        }
      }
    }
    this.__insertAdapterOfQuizQuestionEntity = object : EntityInsertAdapter<QuizQuestionEntity>() {
      // Eighteen placeholders. id gets the same zero-to-NULL treatment as flashcards, and the
      // snake_case names from times_solved on must match the names the readers pass to
      // getColumnIndexOrThrow.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `quiz_questions` (`id`,`topicId`,`section`,`type`,`prompt`,`optionsJson`,`correctAnswersJson`,`hint`,`explanation`,`difficulty`,`points`,`times_solved`,`last_result`,`is_approved`,`remote_id`,`correct_indices_json`,`audio_url`,`seq_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // The first eleven values are required text or widened Ints; the nullable columns further
      // down get an explicit bindNull branch.
      protected override fun bind(statement: SQLiteStatement, entity: QuizQuestionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.topicId)
        statement.bindText(3, entity.section)
        statement.bindText(4, entity.type)
        statement.bindText(5, entity.prompt)
        statement.bindText(6, entity.optionsJson)
        statement.bindText(7, entity.correctAnswersJson)
        statement.bindText(8, entity.hint)
        statement.bindText(9, entity.explanation)
        statement.bindLong(10, entity.difficulty.toLong())
        statement.bindLong(11, entity.points.toLong())
        statement.bindLong(12, entity.timesSolved.toLong())
        // lastResult, remoteId and audioUrl are the nullable columns. Each is bound with bindNull
        // when absent so the readers' isNull checks turn it back into null.
        val _tmpLastResult: String? = entity.lastResult
        if (_tmpLastResult == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpLastResult)
        }
        // is_approved is stored as 1 or 0; approveQuestion and the approve-all methods later set
        // it to 1 in place.
        val _tmp: Int = if (entity.isApproved) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRemoteId)
        }
        statement.bindText(16, entity.correctIndicesJson)
        val _tmpAudioUrl: String? = entity.audioUrl
        if (_tmpAudioUrl == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpAudioUrl)
        }
        // seqId is bound unchanged; getMaxSeqIdForGrade reads the largest of these values for a
        // grade.
        statement.bindLong(18, entity.seqId)
      }
    }
    this.__insertAdapterOfLocalQuestionProgressEntity = object :
        EntityInsertAdapter<LocalQuestionProgressEntity>() {
      // Four columns; question_key is text from the caller and is the column that
      // getLocalProgressByKey filters on.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `local_question_progress` (`question_key`,`times_solved`,`last_result`,`updated_at`) VALUES (?,?,?,?)"

      // Unlike quiz_questions, last_result in this table holds an integer, not text.
      protected override fun bind(statement: SQLiteStatement, entity: LocalQuestionProgressEntity) {
        statement.bindText(1, entity.questionKey)
        statement.bindLong(2, entity.timesSolved.toLong())
        // The nullable Boolean maps to three states: null stays NULL, true becomes 1 and false
        // becomes 0, so a missing result stays distinct from false.
        val _tmpLastResult: Int? = if (entity.lastResult == null) {
          null
        } else if (entity.lastResult) {
          1
        } else {
          0
        }
        if (_tmpLastResult == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastResult.toLong())
        }
        statement.bindLong(4, entity.updatedAt)
      }
    }
    this.__insertAdapterOfQuizAttemptEntity = object : EntityInsertAdapter<QuizAttemptEntity>() {
      // Eleven columns. Because of the zero-id rule, several attempts built with id 0 become
      // several rows instead of each replacing the last.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `quiz_attempts` (`id`,`topicId`,`topicTitle`,`grade`,`subject`,`section`,`questionId`,`isCorrect`,`usedHint`,`pointsEarned`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // topicTitle, grade and subject are stored on the attempt itself, so observeAllAttempts can
      // return them without a join to lesson_topics.
      protected override fun bind(statement: SQLiteStatement, entity: QuizAttemptEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.topicId)
        statement.bindText(3, entity.topicTitle)
        statement.bindLong(4, entity.grade.toLong())
        statement.bindText(5, entity.subject)
        statement.bindText(6, entity.section)
        statement.bindLong(7, entity.questionId)
        // isCorrect and usedHint use the same 1/0 encoding as the other flags.
        val _tmp: Int = if (entity.isCorrect) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmp_1: Int = if (entity.usedHint) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        statement.bindLong(10, entity.pointsEarned.toLong())
        statement.bindLong(11, entity.timestamp)
      }
    }
    this.__insertAdapterOfSyncWatermarkEntity = object : EntityInsertAdapter<SyncWatermarkEntity>() {
      // Three columns. If scope is the conflicting key, a second call for the same scope replaces
      // the earlier row, and last_seq_id takes whatever value is passed, even a lower one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_watermarks` (`scope`,`last_seq_id`,`updated_at`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncWatermarkEntity) {
        statement.bindText(1, entity.scope)
        statement.bindLong(2, entity.lastSeqId)
        statement.bindLong(3, entity.updatedAt)
      }
    }
    this.__updateAdapterOfUserProfileEntity = object :
        EntityDeleteOrUpdateAdapter<UserProfileEntity>() {
      // UPDATE OR REPLACE sets every column, including id. The id is bound both in SET and in
      // WHERE, so its value is never changed through this path.
      protected override fun createQuery(): String =
          "UPDATE OR REPLACE `user_profile` SET `id` = ?,`name` = ?,`avatarId` = ?,`coins` = ?,`xp` = ?,`streakDays` = ?,`scriptMode` = ?,`completedFlashcardsCount` = ? WHERE `id` = ?"

      // Indexes 1 to 8 mirror the insert adapter so both paths write identical column values for
      // the same entity.
      protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.avatarId)
        statement.bindLong(4, entity.coins.toLong())
        statement.bindLong(5, entity.xp.toLong())
        statement.bindLong(6, entity.streakDays.toLong())
        statement.bindText(7, entity.scriptMode)
        statement.bindLong(8, entity.completedFlashcardsCount.toLong())
        // Index 9 fills the WHERE placeholder and must be the same id bound at index 1, or the row
        // would be moved to a different key.
        statement.bindLong(9, entity.id.toLong())
      }
    }
    this.__updateAdapterOfQuizQuestionEntity = object :
        EntityDeleteOrUpdateAdapter<QuizQuestionEntity>() {
      // Nineteen placeholders: eighteen SET values followed by the id for WHERE.
      protected override fun createQuery(): String =
          "UPDATE OR REPLACE `quiz_questions` SET `id` = ?,`topicId` = ?,`section` = ?,`type` = ?,`prompt` = ?,`optionsJson` = ?,`correctAnswersJson` = ?,`hint` = ?,`explanation` = ?,`difficulty` = ?,`points` = ?,`times_solved` = ?,`last_result` = ?,`is_approved` = ?,`remote_id` = ?,`correct_indices_json` = ?,`audio_url` = ?,`seq_id` = ? WHERE `id` = ?"

      // Indexes 1 to 18 repeat the insert adapter's binding, including the bindNull branches for
      // the three nullable columns.
      protected override fun bind(statement: SQLiteStatement, entity: QuizQuestionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.topicId)
        statement.bindText(3, entity.section)
        statement.bindText(4, entity.type)
        statement.bindText(5, entity.prompt)
        statement.bindText(6, entity.optionsJson)
        statement.bindText(7, entity.correctAnswersJson)
        statement.bindText(8, entity.hint)
        statement.bindText(9, entity.explanation)
        statement.bindLong(10, entity.difficulty.toLong())
        statement.bindLong(11, entity.points.toLong())
        statement.bindLong(12, entity.timesSolved.toLong())
        val _tmpLastResult: String? = entity.lastResult
        if (_tmpLastResult == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpLastResult)
        }
        val _tmp: Int = if (entity.isApproved) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRemoteId)
        }
        statement.bindText(16, entity.correctIndicesJson)
        val _tmpAudioUrl: String? = entity.audioUrl
        if (_tmpAudioUrl == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpAudioUrl)
        }
        statement.bindLong(18, entity.seqId)
        // There is no nullif in this statement, so an entity with id 0 updates only a row whose id
        // is literally 0.
        statement.bindLong(19, entity.id)
      }
    }
  }

  /**
   * Runs the insert adapter inside a write transaction. Unlike updateProfile, it creates the row
   * when none exists, which observeProfile and getProfileOnce depend on because they only read id
   * 1.
   */
  public override suspend fun upsertProfile(profile: UserProfileEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfUserProfileEntity.insert(_connection, profile)
  }

  /**
   * Single-topic form of insertTopics. A clash on the key replaces the stored topic, including its
   * is_approved flag.
   */
  public override suspend fun insertTopic(topic: LessonTopicEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfLessonTopicEntity.insert(_connection, topic)
  }

  /**
   * The whole list is written in one transaction, so an exception partway through rolls back the
   * topics already written in this call; an empty list writes nothing.
   */
  public override suspend fun insertTopics(topics: List<LessonTopicEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfLessonTopicEntity.insert(_connection, topics)
  }

  /**
   * Same all-or-nothing list write. Cards with id 0 get new keys, and cards with existing ids
   * overwrite those rows.
   */
  public override suspend fun insertFlashcards(cards: List<FlashcardEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfFlashcardEntity.insert(_connection, cards)
  }

  /**
   * Replacing a question writes every column from the entity, so any stored times_solved or
   * last_result is replaced by whatever the entity holds.
   */
  public override suspend fun insertQuestions(questions: List<QuizQuestionEntity>): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfQuizQuestionEntity.insert(_connection, questions)
  }

  /**
   * Replaces the progress row for the same key when question_key is the conflicting key; otherwise
   * it adds a row.
   */
  public override suspend fun upsertLocalProgress(progress: LocalQuestionProgressEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfLocalQuestionProgressEntity.insert(_connection, progress)
  }

  /**
   * Appends one attempt in its own write transaction.
   */
  public override suspend fun insertAttempt(attempt: QuizAttemptEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfQuizAttemptEntity.insert(_connection, attempt)
  }

  /**
   * Writes the watermark for one scope; getSyncWatermark reads it back.
   */
  public override suspend fun upsertSyncWatermark(watermark: SyncWatermarkEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfSyncWatermarkEntity.insert(_connection, watermark)
  }

  /**
   * Changes an existing profile only. If no row has the entity's id, nothing is written and the
   * call still returns normally, because the affected-row count from handle is not used.
   */
  public override suspend fun updateProfile(profile: UserProfileEntity): Unit = performSuspending(db, false, true) { _connection ->
    __updateAdapterOfUserProfileEntity.handle(_connection, profile)
  }

  /**
   * Same rule as updateProfile: a question id with no row is a silent no-op.
   */
  public override suspend fun updateQuestion(question: QuizQuestionEntity): Unit = performSuspending(db, false, true) { _connection ->
    __updateAdapterOfQuizQuestionEntity.handle(_connection, question)
  }

  /**
   * Emits the row with id 1, or null while it is absent, and runs the query again whenever
   * user_profile changes; profiles stored under any other id are never emitted.
   */
  public override fun observeProfile(): Flow<UserProfileEntity?> {
    val _sql: String = "SELECT * FROM user_profile WHERE id = 1 LIMIT 1"
    return createFlow(db, false, arrayOf("user_profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a throw from getColumnIndexOrThrow or a row read
      // still releases it.
      try {
        // Column positions come from the result's names, not from a fixed order, so SELECT * keeps
        // working if the table's column order differs; a missing column throws instead of reading
        // the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatarId: Int = getColumnIndexOrThrow(_stmt, "avatarId")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfXp: Int = getColumnIndexOrThrow(_stmt, "xp")
        val _columnIndexOfStreakDays: Int = getColumnIndexOrThrow(_stmt, "streakDays")
        val _columnIndexOfScriptMode: Int = getColumnIndexOrThrow(_stmt, "scriptMode")
        val _columnIndexOfCompletedFlashcardsCount: Int = getColumnIndexOrThrow(_stmt,
            "completedFlashcardsCount")
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // Read as a 64-bit integer and narrowed with toInt, so a stored value outside the Int
          // range would wrap instead of failing.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatarId: String
          _tmpAvatarId = _stmt.getText(_columnIndexOfAvatarId)
          val _tmpCoins: Int
          _tmpCoins = _stmt.getLong(_columnIndexOfCoins).toInt()
          val _tmpXp: Int
          _tmpXp = _stmt.getLong(_columnIndexOfXp).toInt()
          val _tmpStreakDays: Int
          _tmpStreakDays = _stmt.getLong(_columnIndexOfStreakDays).toInt()
          val _tmpScriptMode: String
          _tmpScriptMode = _stmt.getText(_columnIndexOfScriptMode)
          val _tmpCompletedFlashcardsCount: Int
          _tmpCompletedFlashcardsCount = _stmt.getLong(_columnIndexOfCompletedFlashcardsCount).toInt()
          _result =
              UserProfileEntity(_tmpId,_tmpName,_tmpAvatarId,_tmpCoins,_tmpXp,_tmpStreakDays,_tmpScriptMode,_tmpCompletedFlashcardsCount)
        } else {
          _result = null
        }
        // The returned value becomes the flow's next emission.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One read of the same row that observeProfile watches, run read-only without a transaction;
   * returns null when no profile with id 1 exists.
   */
  public override suspend fun getProfileOnce(): UserProfileEntity? {
    val _sql: String = "SELECT * FROM user_profile WHERE id = 1 LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatarId: Int = getColumnIndexOrThrow(_stmt, "avatarId")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfXp: Int = getColumnIndexOrThrow(_stmt, "xp")
        val _columnIndexOfStreakDays: Int = getColumnIndexOrThrow(_stmt, "streakDays")
        val _columnIndexOfScriptMode: Int = getColumnIndexOrThrow(_stmt, "scriptMode")
        val _columnIndexOfCompletedFlashcardsCount: Int = getColumnIndexOrThrow(_stmt,
            "completedFlashcardsCount")
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatarId: String
          _tmpAvatarId = _stmt.getText(_columnIndexOfAvatarId)
          val _tmpCoins: Int
          _tmpCoins = _stmt.getLong(_columnIndexOfCoins).toInt()
          val _tmpXp: Int
          _tmpXp = _stmt.getLong(_columnIndexOfXp).toInt()
          val _tmpStreakDays: Int
          _tmpStreakDays = _stmt.getLong(_columnIndexOfStreakDays).toInt()
          val _tmpScriptMode: String
          _tmpScriptMode = _stmt.getText(_columnIndexOfScriptMode)
          val _tmpCompletedFlashcardsCount: Int
          _tmpCompletedFlashcardsCount = _stmt.getLong(_columnIndexOfCompletedFlashcardsCount).toInt()
          _result =
              UserProfileEntity(_tmpId,_tmpName,_tmpAvatarId,_tmpCoins,_tmpXp,_tmpStreakDays,_tmpScriptMode,_tmpCompletedFlashcardsCount)
        } else {
          _result = null
        }
        // Returned from performSuspending, whose value is the result of this suspend call.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all topics sorted by grade, then subject, then createdAt. For example, a grade 3 math
   * topic created at 200 follows a grade 3 math topic created at 100 but precedes every grade 4
   * topic. It runs again only on lesson_topics changes.
   */
  public override fun observeAllTopics(): Flow<List<LessonTopicEntity>> {
    val _sql: String = "SELECT * FROM lesson_topics ORDER BY grade ASC, subject ASC, createdAt ASC"
    return createFlow(db, false, arrayOf("lesson_topics")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsAiGenerated: Int = getColumnIndexOrThrow(_stmt, "isAiGenerated")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "is_approved")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<LessonTopicEntity> = mutableListOf()
        // Each step builds one entity. The list is made fresh for each run, so an empty table
        // emits an empty list.
        while (_stmt.step()) {
          val _item: LessonTopicEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsAiGenerated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAiGenerated).toInt()
          // Any nonzero stored value reads as true, so both 1 and 2 become true; only 0 is false.
          _tmpIsAiGenerated = _tmp != 0
          val _tmpIsApproved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              LessonTopicEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTitle,_tmpDescription,_tmpIsAiGenerated,_tmpIsApproved,_tmpCreatedAt)
          _result.add(_item)
        }
        // Emits the complete list in one go; callers never see a partly built result.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always produces exactly one row, so an empty table returns 0 through the count itself
   * and the fallback applies only if step returns false.
   */
  public override suspend fun getTopicCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM lesson_topics"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Read by position 0 because the aggregate column has no name to look up.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a topic by its grade, subject and title together. There is no ORDER BY, so when several
   * topics share all three values, which one is returned is not defined.
   */
  public override suspend fun getTopicByMetaOnce(
    grade: Int,
    subject: String,
    title: String,
  ): LessonTopicEntity? {
    val _sql: String = "SELECT * FROM lesson_topics WHERE grade = ? AND subject = ? AND title = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters bind in the order of the ? marks: grade at 1, subject at 2, title at 3.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, subject)
        _argIndex = 3
        _stmt.bindText(_argIndex, title)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsAiGenerated: Int = getColumnIndexOrThrow(_stmt, "isAiGenerated")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "is_approved")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: LessonTopicEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsAiGenerated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAiGenerated).toInt()
          _tmpIsAiGenerated = _tmp != 0
          val _tmpIsApproved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              LessonTopicEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTitle,_tmpDescription,_tmpIsAiGenerated,_tmpIsApproved,_tmpCreatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Cards for one topic and section, ordered by orderIndex with id breaking ties: two cards at
   * orderIndex 2 with ids 9 and 5 come out as 5, then 9. The flow runs again on any flashcards
   * change, even in other topics.
   */
  public override fun observeFlashcards(topicId: String, section: String): Flow<List<FlashcardEntity>> {
    val _sql: String = "SELECT * FROM flashcards WHERE topicId = ? AND section = ? ORDER BY orderIndex ASC, id ASC"
    return createFlow(db, false, arrayOf("flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, topicId)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfThesis: Int = getColumnIndexOrThrow(_stmt, "thesis")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _columnIndexOfTipBadge: Int = getColumnIndexOrThrow(_stmt, "tipBadge")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfVisualEmoji: Int = getColumnIndexOrThrow(_stmt, "visual_emoji")
        val _columnIndexOfImagineStory: Int = getColumnIndexOrThrow(_stmt, "imagine_story")
        val _columnIndexOfFormalExplanation: Int = getColumnIndexOrThrow(_stmt,
            "formal_explanation")
        val _columnIndexOfCommonTrap: Int = getColumnIndexOrThrow(_stmt, "common_trap")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _result: MutableList<FlashcardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlashcardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTopicId: String
          _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpThesis: String
          _tmpThesis = _stmt.getText(_columnIndexOfThesis)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpExample: String
          _tmpExample = _stmt.getText(_columnIndexOfExample)
          val _tmpTipBadge: String
          _tmpTipBadge = _stmt.getText(_columnIndexOfTipBadge)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpVisualEmoji: String
          _tmpVisualEmoji = _stmt.getText(_columnIndexOfVisualEmoji)
          val _tmpImagineStory: String
          _tmpImagineStory = _stmt.getText(_columnIndexOfImagineStory)
          val _tmpFormalExplanation: String
          _tmpFormalExplanation = _stmt.getText(_columnIndexOfFormalExplanation)
          val _tmpCommonTrap: String
          _tmpCommonTrap = _stmt.getText(_columnIndexOfCommonTrap)
          // remote_id is checked with isNull before getText, so a NULL column becomes a Kotlin
          // null rather than being read as text.
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          _item =
              FlashcardEntity(_tmpId,_tmpTopicId,_tmpSection,_tmpThesis,_tmpExplanation,_tmpExample,_tmpTipBadge,_tmpOrderIndex,_tmpVisualEmoji,_tmpImagineStory,_tmpFormalExplanation,_tmpCommonTrap,_tmpRemoteId)
          // Rows arrive already sorted by SQL, so the list keeps that order without sorting in
          // Kotlin.
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every card, ordered by topicId then orderIndex. There is no id tie-break here, so cards that
   * share both values can appear in any order.
   */
  public override fun observeAllFlashcards(): Flow<List<FlashcardEntity>> {
    val _sql: String = "SELECT * FROM flashcards ORDER BY topicId ASC, orderIndex ASC"
    return createFlow(db, false, arrayOf("flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfThesis: Int = getColumnIndexOrThrow(_stmt, "thesis")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _columnIndexOfTipBadge: Int = getColumnIndexOrThrow(_stmt, "tipBadge")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfVisualEmoji: Int = getColumnIndexOrThrow(_stmt, "visual_emoji")
        val _columnIndexOfImagineStory: Int = getColumnIndexOrThrow(_stmt, "imagine_story")
        val _columnIndexOfFormalExplanation: Int = getColumnIndexOrThrow(_stmt,
            "formal_explanation")
        val _columnIndexOfCommonTrap: Int = getColumnIndexOrThrow(_stmt, "common_trap")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _result: MutableList<FlashcardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlashcardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTopicId: String
          _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpThesis: String
          _tmpThesis = _stmt.getText(_columnIndexOfThesis)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpExample: String
          _tmpExample = _stmt.getText(_columnIndexOfExample)
          val _tmpTipBadge: String
          _tmpTipBadge = _stmt.getText(_columnIndexOfTipBadge)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpVisualEmoji: String
          _tmpVisualEmoji = _stmt.getText(_columnIndexOfVisualEmoji)
          val _tmpImagineStory: String
          _tmpImagineStory = _stmt.getText(_columnIndexOfImagineStory)
          val _tmpFormalExplanation: String
          _tmpFormalExplanation = _stmt.getText(_columnIndexOfFormalExplanation)
          val _tmpCommonTrap: String
          _tmpCommonTrap = _stmt.getText(_columnIndexOfCommonTrap)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          _item =
              FlashcardEntity(_tmpId,_tmpTopicId,_tmpSection,_tmpThesis,_tmpExplanation,_tmpExample,_tmpTipBadge,_tmpOrderIndex,_tmpVisualEmoji,_tmpImagineStory,_tmpFormalExplanation,_tmpCommonTrap,_tmpRemoteId)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Orders one topic's questions by times_solved, then difficulty, then id. With A (solved 0,
   * difficulty 3) and B (solved 1, difficulty 1), A comes first because times_solved is compared
   * before difficulty.
   */
  public override fun observeQuestionsForTopic(topicId: String): Flow<List<QuizQuestionEntity>> {
    val _sql: String = "SELECT * FROM quiz_questions WHERE topicId = ? ORDER BY times_solved ASC, difficulty ASC, id ASC"
    return createFlow(db, false, arrayOf("quiz_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, topicId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswersJson: Int = getColumnIndexOrThrow(_stmt,
            "correctAnswersJson")
        val _columnIndexOfHint: Int = getColumnIndexOrThrow(_stmt, "hint")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfTimesSolved: Int = getColumnIndexOrThrow(_stmt, "times_solved")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "last_result")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "is_approved")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfCorrectIndicesJson: Int = getColumnIndexOrThrow(_stmt,
            "correct_indices_json")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfSeqId: Int = getColumnIndexOrThrow(_stmt, "seq_id")
        val _result: MutableList<QuizQuestionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuizQuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTopicId: String
          _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswersJson: String
          _tmpCorrectAnswersJson = _stmt.getText(_columnIndexOfCorrectAnswersJson)
          val _tmpHint: String
          _tmpHint = _stmt.getText(_columnIndexOfHint)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpDifficulty: Int
          _tmpDifficulty = _stmt.getLong(_columnIndexOfDifficulty).toInt()
          val _tmpPoints: Int
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpTimesSolved: Int
          _tmpTimesSolved = _stmt.getLong(_columnIndexOfTimesSolved).toInt()
          // last_result is text in this table, unlike local_question_progress, where it is stored
          // as 1/0; NULL maps to null.
          val _tmpLastResult: String?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmpLastResult = null
          } else {
            _tmpLastResult = _stmt.getText(_columnIndexOfLastResult)
          }
          val _tmpIsApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpCorrectIndicesJson: String
          _tmpCorrectIndicesJson = _stmt.getText(_columnIndexOfCorrectIndicesJson)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          // seq_id is read as a full Long with no narrowing, matching how it was bound.
          val _tmpSeqId: Long
          _tmpSeqId = _stmt.getLong(_columnIndexOfSeqId)
          _item =
              QuizQuestionEntity(_tmpId,_tmpTopicId,_tmpSection,_tmpType,_tmpPrompt,_tmpOptionsJson,_tmpCorrectAnswersJson,_tmpHint,_tmpExplanation,_tmpDifficulty,_tmpPoints,_tmpTimesSolved,_tmpLastResult,_tmpIsApproved,_tmpRemoteId,_tmpCorrectIndicesJson,_tmpAudioUrl,_tmpSeqId)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Questions with is_approved 0 come first, then by times_solved, then by descending id. Among
   * unapproved questions solved 0 times, id 12 precedes id 7.
   */
  public override fun observeAllQuestions(): Flow<List<QuizQuestionEntity>> {
    val _sql: String = "SELECT * FROM quiz_questions ORDER BY is_approved ASC, times_solved ASC, id DESC"
    return createFlow(db, false, arrayOf("quiz_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswersJson: Int = getColumnIndexOrThrow(_stmt,
            "correctAnswersJson")
        val _columnIndexOfHint: Int = getColumnIndexOrThrow(_stmt, "hint")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfTimesSolved: Int = getColumnIndexOrThrow(_stmt, "times_solved")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "last_result")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "is_approved")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfCorrectIndicesJson: Int = getColumnIndexOrThrow(_stmt,
            "correct_indices_json")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfSeqId: Int = getColumnIndexOrThrow(_stmt, "seq_id")
        val _result: MutableList<QuizQuestionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuizQuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTopicId: String
          _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswersJson: String
          _tmpCorrectAnswersJson = _stmt.getText(_columnIndexOfCorrectAnswersJson)
          val _tmpHint: String
          _tmpHint = _stmt.getText(_columnIndexOfHint)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpDifficulty: Int
          _tmpDifficulty = _stmt.getLong(_columnIndexOfDifficulty).toInt()
          val _tmpPoints: Int
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpTimesSolved: Int
          _tmpTimesSolved = _stmt.getLong(_columnIndexOfTimesSolved).toInt()
          val _tmpLastResult: String?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmpLastResult = null
          } else {
            _tmpLastResult = _stmt.getText(_columnIndexOfLastResult)
          }
          val _tmpIsApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpCorrectIndicesJson: String
          _tmpCorrectIndicesJson = _stmt.getText(_columnIndexOfCorrectIndicesJson)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpSeqId: Long
          _tmpSeqId = _stmt.getLong(_columnIndexOfSeqId)
          _item =
              QuizQuestionEntity(_tmpId,_tmpTopicId,_tmpSection,_tmpType,_tmpPrompt,_tmpOptionsJson,_tmpCorrectAnswersJson,_tmpHint,_tmpExplanation,_tmpDifficulty,_tmpPoints,_tmpTimesSolved,_tmpLastResult,_tmpIsApproved,_tmpRemoteId,_tmpCorrectIndicesJson,_tmpAudioUrl,_tmpSeqId)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one question by remote_id. A question stored with a NULL remote_id never matches, and
   * when remote_id values repeat, which row is returned is not defined.
   */
  public override suspend fun getQuestionByRemoteIdOnce(remoteId: String): QuizQuestionEntity? {
    val _sql: String = "SELECT * FROM quiz_questions WHERE remote_id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswersJson: Int = getColumnIndexOrThrow(_stmt,
            "correctAnswersJson")
        val _columnIndexOfHint: Int = getColumnIndexOrThrow(_stmt, "hint")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfTimesSolved: Int = getColumnIndexOrThrow(_stmt, "times_solved")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "last_result")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "is_approved")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfCorrectIndicesJson: Int = getColumnIndexOrThrow(_stmt,
            "correct_indices_json")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfSeqId: Int = getColumnIndexOrThrow(_stmt, "seq_id")
        val _result: QuizQuestionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTopicId: String
          _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswersJson: String
          _tmpCorrectAnswersJson = _stmt.getText(_columnIndexOfCorrectAnswersJson)
          val _tmpHint: String
          _tmpHint = _stmt.getText(_columnIndexOfHint)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpDifficulty: Int
          _tmpDifficulty = _stmt.getLong(_columnIndexOfDifficulty).toInt()
          val _tmpPoints: Int
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpTimesSolved: Int
          _tmpTimesSolved = _stmt.getLong(_columnIndexOfTimesSolved).toInt()
          val _tmpLastResult: String?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmpLastResult = null
          } else {
            _tmpLastResult = _stmt.getText(_columnIndexOfLastResult)
          }
          val _tmpIsApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp != 0
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpCorrectIndicesJson: String
          _tmpCorrectIndicesJson = _stmt.getText(_columnIndexOfCorrectIndicesJson)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpSeqId: Long
          _tmpSeqId = _stmt.getLong(_columnIndexOfSeqId)
          _result =
              QuizQuestionEntity(_tmpId,_tmpTopicId,_tmpSection,_tmpType,_tmpPrompt,_tmpOptionsJson,_tmpCorrectAnswersJson,_tmpHint,_tmpExplanation,_tmpDifficulty,_tmpPoints,_tmpTimesSolved,_tmpLastResult,_tmpIsApproved,_tmpRemoteId,_tmpCorrectIndicesJson,_tmpAudioUrl,_tmpSeqId)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this key; the key is compared with plain equality.
   */
  public override suspend fun getLocalProgressByKey(questionKey: String): LocalQuestionProgressEntity? {
    val _sql: String = "SELECT * FROM local_question_progress WHERE question_key = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, questionKey)
        val _columnIndexOfQuestionKey: Int = getColumnIndexOrThrow(_stmt, "question_key")
        val _columnIndexOfTimesSolved: Int = getColumnIndexOrThrow(_stmt, "times_solved")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "last_result")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: LocalQuestionProgressEntity?
        if (_stmt.step()) {
          val _tmpQuestionKey: String
          _tmpQuestionKey = _stmt.getText(_columnIndexOfQuestionKey)
          val _tmpTimesSolved: Int
          _tmpTimesSolved = _stmt.getLong(_columnIndexOfTimesSolved).toInt()
          // Reverses the insert adapter's encoding: NULL gives null, 0 gives false and any other
          // value gives true.
          val _tmpLastResult: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfLastResult).toInt()
          }
          _tmpLastResult = _tmp?.let { it != 0 }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              LocalQuestionProgressEntity(_tmpQuestionKey,_tmpTimesSolved,_tmpLastResult,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every progress row. There is no ORDER BY, so the list order is whatever
   * SQLite returns.
   */
  public override suspend fun getAllLocalProgressOnce(): List<LocalQuestionProgressEntity> {
    val _sql: String = "SELECT * FROM local_question_progress"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfQuestionKey: Int = getColumnIndexOrThrow(_stmt, "question_key")
        val _columnIndexOfTimesSolved: Int = getColumnIndexOrThrow(_stmt, "times_solved")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "last_result")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<LocalQuestionProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalQuestionProgressEntity
          val _tmpQuestionKey: String
          _tmpQuestionKey = _stmt.getText(_columnIndexOfQuestionKey)
          val _tmpTimesSolved: Int
          _tmpTimesSolved = _stmt.getLong(_columnIndexOfTimesSolved).toInt()
          val _tmpLastResult: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfLastResult).toInt()
          }
          _tmpLastResult = _tmp?.let { it != 0 }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              LocalQuestionProgressEntity(_tmpQuestionKey,_tmpTimesSolved,_tmpLastResult,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getAllLocalProgressOnce; it runs again when local_question_progress changes, for
   * example after upsertLocalProgress.
   */
  public override fun observeAllLocalProgress(): Flow<List<LocalQuestionProgressEntity>> {
    val _sql: String = "SELECT * FROM local_question_progress"
    return createFlow(db, false, arrayOf("local_question_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfQuestionKey: Int = getColumnIndexOrThrow(_stmt, "question_key")
        val _columnIndexOfTimesSolved: Int = getColumnIndexOrThrow(_stmt, "times_solved")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "last_result")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<LocalQuestionProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalQuestionProgressEntity
          val _tmpQuestionKey: String
          _tmpQuestionKey = _stmt.getText(_columnIndexOfQuestionKey)
          val _tmpTimesSolved: Int
          _tmpTimesSolved = _stmt.getLong(_columnIndexOfTimesSolved).toInt()
          val _tmpLastResult: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfLastResult).toInt()
          }
          _tmpLastResult = _tmp?.let { it != 0 }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              LocalQuestionProgressEntity(_tmpQuestionKey,_tmpTimesSolved,_tmpLastResult,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest timestamp first; attempts with equal timestamps have no defined order among themselves.
   */
  public override fun observeAllAttempts(): Flow<List<QuizAttemptEntity>> {
    val _sql: String = "SELECT * FROM quiz_attempts ORDER BY timestamp DESC"
    return createFlow(db, false, arrayOf("quiz_attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfTopicTitle: Int = getColumnIndexOrThrow(_stmt, "topicTitle")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "isCorrect")
        val _columnIndexOfUsedHint: Int = getColumnIndexOrThrow(_stmt, "usedHint")
        val _columnIndexOfPointsEarned: Int = getColumnIndexOrThrow(_stmt, "pointsEarned")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<QuizAttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuizAttemptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTopicId: String
          _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
          val _tmpTopicTitle: String
          _tmpTopicTitle = _stmt.getText(_columnIndexOfTopicTitle)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpQuestionId: Long
          _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId)
          val _tmpIsCorrect: Boolean
          val _tmp: Int
          // isCorrect and usedHint decode with the same nonzero-is-true rule as the topic flags.
          _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          _tmpIsCorrect = _tmp != 0
          val _tmpUsedHint: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUsedHint).toInt()
          _tmpUsedHint = _tmp_1 != 0
          val _tmpPointsEarned: Int
          _tmpPointsEarned = _stmt.getLong(_columnIndexOfPointsEarned).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              QuizAttemptEntity(_tmpId,_tmpTopicId,_tmpTopicTitle,_tmpGrade,_tmpSubject,_tmpSection,_tmpQuestionId,_tmpIsCorrect,_tmpUsedHint,_tmpPointsEarned,_tmpTimestamp)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when the scope has no watermark row yet; otherwise it returns the values last
   * written by upsertSyncWatermark.
   */
  public override suspend fun getSyncWatermark(scope: String): SyncWatermarkEntity? {
    val _sql: String = "SELECT * FROM sync_watermarks WHERE scope = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfLastSeqId: Int = getColumnIndexOrThrow(_stmt, "last_seq_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: SyncWatermarkEntity?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpLastSeqId: Long
          _tmpLastSeqId = _stmt.getLong(_columnIndexOfLastSeqId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // All three columns are non-null reads; last_seq_id and updated_at come back as Long.
          _result = SyncWatermarkEntity(_tmpScope,_tmpLastSeqId,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts topics with exactly this grade; a grade with no topics returns 0 from COUNT itself.
   */
  public override suspend fun getTopicCountForGrade(grade: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM lesson_topics WHERE grade = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grade.toLong())
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Joins questions to their topics to find the largest seq_id among questions whose topic has
   * this grade. The inner join leaves out questions whose topicId matches no topic. COALESCE turns
   * the NULL that MAX gives when nothing matches into 0: seq_ids 4 and 9 under grade 2 give 9, and
   * a grade without questions gives 0.
   */
  public override suspend fun getMaxSeqIdForGrade(grade: Int): Long {
    val _sql: String =
        "SELECT COALESCE(MAX(q.seq_id), 0) FROM quiz_questions q INNER JOIN lesson_topics t ON q.topicId = t.id WHERE t.grade = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grade.toLong())
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each non-empty audio_url once, however many questions share it. NULL and empty strings
   * are filtered out in SQL, so getText never reads a NULL. With no ORDER BY, the list order is
   * not defined.
   */
  public override suspend fun getAllQuestionAudioUrls(): List<String> {
    val _sql: String =
        "SELECT DISTINCT audio_url FROM quiz_questions WHERE audio_url IS NOT NULL AND audio_url != ''"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the flag on one topic only; its questions keep their own is_approved values until
   * approveQuestionsForTopic runs. An unknown id changes nothing and is not reported.
   */
  public override suspend fun approveTopic(topicId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE lesson_topics SET is_approved = 1 WHERE id = ?"
    // One-off statement prepared and closed within this call rather than kept as an adapter;
    // closing in finally releases it even if step throws.
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, topicId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Removes every card with this remote_id, not just one. Cards whose remote_id is NULL are never
   * matched, because NULL = ? is not true in SQL.
   */
  public override suspend fun deleteFlashcardsByRemoteId(remoteId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM flashcards WHERE remote_id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, remoteId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * SQLite computes the increment from the stored value, so no prior read is needed: a count of 2
   * becomes 3. lastResult is stored in the same statement.
   */
  public override suspend fun recordQuestionSolved(questionId: Long, lastResult: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE quiz_questions SET times_solved = times_solved + 1, last_result = ? WHERE id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, lastResult)
        _argIndex = 2
        bindLong(_argIndex, questionId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Same increment as recordQuestionSolved, but last_result is left as it was.
   */
  public override suspend fun incrementQuestionSeen(questionId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE quiz_questions SET times_solved = times_solved + 1 WHERE id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindLong(_argIndex, questionId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Sets last_result and raises times_solved to at least 1 without otherwise counting. A count of
   * 0 becomes 1 and 3 stays 3, so repeated calls do not inflate the count.
   */
  public override suspend fun recordQuestionResultOnly(questionId: Long, lastResult: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE quiz_questions SET times_solved = CASE WHEN times_solved < 1 THEN 1 ELSE times_solved END, last_result = ? WHERE id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, lastResult)
        _argIndex = 2
        bindLong(_argIndex, questionId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Sets one question's flag to 1; an id with no row is a silent no-op.
   */
  public override suspend fun approveQuestion(questionId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE quiz_questions SET is_approved = 1 WHERE id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindLong(_argIndex, questionId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Approves every question whose topicId matches, whether or not the topic itself is approved.
   */
  public override suspend fun approveQuestionsForTopic(topicId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE quiz_questions SET is_approved = 1 WHERE topicId = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, topicId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * The filter writes only rows still at 0; rows that are already approved are left as they are.
   */
  public override suspend fun approveAllPendingQuestions(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE quiz_questions SET is_approved = 1 WHERE is_approved = 0"
    _connection.prepare(_sql).apply {
      try {
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Topic counterpart of approveAllPendingQuestions; quiz_questions is not changed.
   */
  public override suspend fun approveAllPendingTopics(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE lesson_topics SET is_approved = 1 WHERE is_approved = 0"
    _connection.prepare(_sql).apply {
      try {
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Deletes by exact id; an id with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteQuestionById(questionId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM quiz_questions WHERE id = ?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindLong(_argIndex, questionId)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Returns an empty list because every field here is bound and read as a plain integer or text,
   * so no type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

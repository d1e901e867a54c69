/*
 * Holds the screen state for a school learning app and drives lesson, quiz and remedial flows from
 * lists of topics and questions. Selection calls update the module, grade, subject and topic flows
 * and then start a sync for that grade or topic. Quiz sessions and remedial plans are built from
 * `allQuestions`, filtered by topic, section or difficulty, then reordered per rotation category.
 * Answer selection edits only an unsubmitted `QuizSessionState` by replacing it with a copy.
 * Script mode lives in the repository once a profile exists, and in a local flow until then.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppModule
import com.example.data.local.LessonTopicEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.local.SectionKind
import com.example.data.local.UserProfileEntity
import com.example.data.repository.ZnanjkoRepository
import com.example.util.ContentRotationKeys
import com.example.util.ScriptMode
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: ZnanjkoRepository

    /**
     * While this is null, `toggleScriptMode` flips `_localScriptFallback` and does not call the
     * repository.
     */
    private val profile: StateFlow<UserProfileEntity?>

    private val topics: StateFlow<List<LessonTopicEntity>>

    private val allQuestions: StateFlow<List<QuizQuestionEntity>>

    private val _localScriptFallback = MutableStateFlow(ScriptMode.CYRILLIC)

    private val _selectedModule = MutableStateFlow(AppModule.DASHBOARD)

    /**
     * The student's own grade, saved by `selectGrade`; `selectModule` copies it back into
     * `_selectedGrade`.
     */
    private val _studentGrade = MutableStateFlow(2)

    /**
     * The grade being browsed; `openRemedialFromWeakTopic` can move it away from `_studentGrade`.
     */
    private val _selectedGrade = MutableStateFlow(2)

    private val _selectedSubject = MutableStateFlow("Српски језик и књижевност")

    private val _activeTopicId = MutableStateFlow("topic_srb_2_1")

    /**
     * Null means no quiz is open, and the answer-selection methods then do nothing.
     */
    private val _quizSession = MutableStateFlow<QuizSessionState?>(null)

    private val _remedialPlan = MutableStateFlow<RemedialPlanState?>(null)

    /**
     * Stores the chosen grade under "student_grade".
     */
    private val prefs: SharedPreferences

    fun toggleScriptMode() {
        val currentProfile = profile.value
        if (currentProfile == null) {
            val current = _localScriptFallback.value
            _localScriptFallback.value = if (current == ScriptMode.CYRILLIC) ScriptMode.LATIN else ScriptMode.CYRILLIC
            return
        }
        viewModelScope.launch {
            repository.toggleScriptMode()
        }
    }

    fun selectModule(module: AppModule) {
        _selectedModule.value = module
        // Entering any module resets the browsed grade to the student's own grade.
        _selectedGrade.value = _studentGrade.value
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for this grade
        syncCurrentGradeIncremental(_studentGrade.value, false)
    }

    fun selectGrade(grade: Int) {
        // Out-of-range input is clamped, so 0 becomes 1 and 12 becomes 8.
        val safeGrade = grade.coerceIn(1, 8)
        _selectedGrade.value = safeGrade
        _studentGrade.value = safeGrade
        prefs.edit().putInt("student_grade", safeGrade).apply()
        // The current subject is kept if the new grade teaches it; otherwise the grade's first
        // subject is used. A grade with no topics leaves the subject unchanged.
        val firstTopic = topics.value.filter { it.grade == safeGrade }
        val subjects = firstTopic.map { it.subject }.distinct()
        if (subjects.isNotEmpty() && !subjects.contains(_selectedSubject.value)) {
            _selectedSubject.value = subjects.first()
        }
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for this grade
        syncCurrentGradeIncremental(safeGrade, false)
    }

    fun selectSubject(subject: String) {
        _selectedSubject.value = subject
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for the selected grade
        syncCurrentGradeIncremental(_selectedGrade.value, false)
    }

    fun openTopicForLearn(topicId: String) {
        // The id is stored even when no topic matches; only the sync needs a match.
        _activeTopicId.value = topicId
        val topic = topics.value.firstOrNull { it.id == topicId }
        if (topic != null) {
            // Sync Supabase IMMEDIATELY and INCREMENTALLY for this topic's specific data
            syncSupabaseForSelection(topic.grade, topic.subject, topic.title)
        }
    }

    fun completeFlashcards(cardCount: Int) {
        viewModelScope.launch {
            repository.awardFlashcardCompletion(cardCount)
        }
    }

    private fun orderQuestionsUnseenFirstRandom(
        questions: List<QuizQuestionEntity>,
        category: String
    ): List<QuizQuestionEntity> {
        val seenCountMap = currentSeenCountMap()
        // Starts from the stored seen counts and raises each question's count to its
        // `timesSolved`, with negatives clamped to 0. A stored count of 2 and `timesSolved` of 5
        // gives 5.
        val timesOpenedByKey = buildMap<String, Int>(seenCountMap.size + questions.size) {
            putAll(seenCountMap)
            questions.forEach { question ->
                val key = ContentRotationKeys.schoolQuestion(question)
                val current = this[key] ?: 0
                this[key] = maxOf(current, question.timesSolved.coerceAtLeast(0))
            }
        }

        return orderUnseenFirstRandom(
            questions,
            { ContentRotationKeys.schoolQuestion(it) },
            timesOpenedByKey,
            getLastOpenedKey(category)
        )
    }

    /**
     * Builds the key that separates rotation history. Topic "t1" with section "quiz" gives
     * "quiz_t1_quiz", and with step 0 it gives "quiz_t1_quiz_step_0".
     */
    private fun quizRotationCategory(
        topicId: String,
        sectionKey: String,
        remedialStepIndex: Int? = null
    ): String {
        return if (remedialStepIndex != null) {
            "quiz_${topicId}_${sectionKey}_step_$remedialStepIndex"
        } else {
            "quiz_${topicId}_$sectionKey"
        }
    }

    fun startQuizSession(
        topic: LessonTopicEntity,
        sectionKey: String,
        isDoublePoints: Boolean = false,
        customQuestions: List<QuizQuestionEntity>? = null,
        modeTitle: String? = null,
        remedialStepIndex: Int? = null
    ) {
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for this quiz's exact topic
        syncSupabaseForSelection(topic.grade, topic.subject, topic.title)

        // Custom questions skip filtering but are still reordered under the same category.
        val filteredQuestions = if (customQuestions != null) {
            customQuestions
        } else {
            // Competition falls back to the topic's questions of difficulty 3 or more. Any other
            // section key uses the quiz section and falls back to every question of the topic.
            val isFinal = sectionKey == SectionKind.COMPETITION.key
            val allList = allQuestions.value
            if (isFinal) {
                val finalList = allList.filter { it.topicId == topic.id && it.section == SectionKind.COMPETITION.key }
                finalList.ifEmpty { allList.filter { it.topicId == topic.id && it.difficulty >= 3 } }
            } else {
                val list = allList.filter { it.topicId == topic.id && it.section == SectionKind.QUIZ.key }
                list.ifEmpty { allList.filter { it.topicId == topic.id } }
            }
        }

        val category = quizRotationCategory(topic.id, sectionKey, remedialStepIndex)
        val finalQuestions = orderQuestionsUnseenFirstRandom(filteredQuestions, category)

        // An explicit title wins; otherwise the title depends only on the double-points flag.
        val finalTitle = modeTitle ?: if (isDoublePoints) "Такмичарски полигон (2×)" else "Провери знање"

        _quizSession.value = QuizSessionState(
            topic = topic,
            title = finalTitle,
            sectionKey = sectionKey,
            isDoublePoints = isDoublePoints,
            questions = finalQuestions,
            remedialStepIndex = remedialStepIndex
        )

        // Only the first question is marked opened here. An empty list still opens a session, with
        // no questions and nothing marked.
        val firstQuestion = finalQuestions.firstOrNull()
        if (firstQuestion != null) {
            markItemOpened(ContentRotationKeys.schoolQuestion(firstQuestion), category, firstQuestion.id)
        }
    }

    fun buildRemedialPlan(topic: LessonTopicEntity, currentGrade: Int, targetGrade: Int) {
        // Sync Supabase IMMEDIATELY and INCREMENTALLY for the remedial topic's grade
        syncSupabaseForSelection(topic.grade, topic.subject, topic.title)

        // `safeCurrent` is at most 4, so the target range `safeCurrent + 1..5` is never empty.
        // Grades 9 and 2 become 4 and 5, giving one step.
        val safeCurrent = currentGrade.coerceIn(1, 4)
        val safeTarget = targetGrade.coerceIn(safeCurrent + 1, 5)

        val allQ = allQuestions.value.filter { it.topicId == topic.id }
        val steps = mutableListOf<RemedialStep>()

        // One step per grade gained. For 1 to 4 the steps target grades 2, 3 and 4, with
        // difficulties 1, 2 and 3.
        for (stepIdx in 0 until (safeTarget - safeCurrent)) {
            val gradeTarget = safeCurrent + stepIdx + 1
            val targetDiff = (gradeTarget - 1).coerceIn(1, 4)
            // Fall back to the three questions closest to the step's difficulty
            val stepMatching = allQ.filter {
                // The grade-5 step takes every question of difficulty 4 or more, not just 4.
                if (gradeTarget == 5) it.difficulty >= 4 else it.difficulty == targetDiff
            }.ifEmpty {
                // `sortedBy` is stable, so ties in distance keep their order in `allQ`. A topic
                // with no questions yields steps with empty lists.
                allQ.sortedBy { abs(it.difficulty - targetDiff) }.take(3)
            }
            val rotatedStepQuestions = orderQuestionsUnseenFirstRandom(
                stepMatching,
                quizRotationCategory(topic.id, SectionKind.REMEDIAL.key, stepIdx)
            )

            val title: String
            val desc: String
            // `gradeTarget` is always 2 to 5 here, so `else` covers grade 5.
            when (gradeTarget) {
                2 -> {
                    title = "Корак за оцену 2 — Сигурне основе"
                    desc = "Најпростији задаци за загревање и разумевање правила."
                }
                3 -> {
                    title = "Корак за оцену 3 — Стабилно вежбање"
                    desc = "Примена правила у свакодневним школским задацима."
                }
                4 -> {
                    title = "Корак за оцену 4 — Врло добро знање"
                    desc = "Препознавање финеса и задатака са више корака."
                }
                else -> {
                    title = "Корак за оцену 5 — Мајсторски ниво!"
                    desc = "Најзахтевнији задаци и замке за чисту петицу!"
                }
            }

            steps.add(
                RemedialStep(
                    counterIndex = stepIdx,
                    targetGrade = gradeTarget,
                    title = title,
                    description = desc,
                    difficulty = targetDiff,
                    questions = rotatedStepQuestions
                )
            )
        }

        _remedialPlan.value = RemedialPlanState(
            topic = topic,
            startGrade = safeCurrent,
            targetGrade = safeTarget,
            steps = steps
        )
    }

    fun openRemedialFromWeakTopic(topicId: String) {
        // An unknown id returns before any state changes.
        val topic = topics.value.firstOrNull { it.id == topicId } ?: return
        _selectedModule.value = AppModule.REMEDIAL
        // Only the browsed grade changes; `_studentGrade` and the saved preference stay as they
        // were.
        _selectedGrade.value = topic.grade
        _selectedSubject.value = topic.subject
        // The plan always runs from 1 to 4, so it has three steps.
        buildRemedialPlan(topic, 1, 4)
    }

    fun selectSingleOptionIndex(index: Int) {
        val current = _quizSession.value ?: return
        if (current.isSubmitted) return
        _quizSession.value = current.copy(selectedSingleIndex = index)
    }

    fun toggleMultipleOptionIndex(index: Int) {
        val current = _quizSession.value ?: return
        if (current.isSubmitted) return
        // A new set is built so the copied state differs from the old one and the flow emits it.
        // Toggling an index twice restores the original selection.
        val set = current.selectedMultipleIndices.toMutableSet()
        if (set.contains(index)) {
            set.remove(index)
        } else {
            set.add(index)
        }
        _quizSession.value = current.copy(selectedMultipleIndices = set)
    }

}

/*
 * Checks the school learning flow through ZnanjkoViewModel: onboarding, topic quizzes with each
 * question type, paid hints, double-point competitions, the parent report and remedial plans.
 * Quizzes use the topic "Разломци", whose three synced questions have remote ids beginning
 * "zad_3", so each quiz test waits for that sync before starting. Coin checks read the stored
 * profile rather than the view model's flow.
 */
package com.example

import com.example.data.local.PlatformHub
import com.example.data.local.QuestionType
import com.example.data.local.SectionKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningTest {

    @Test
    fun onboardingSavesTheProfileGradeAndHubAndSelectsASubject() = RunningApp().use { app ->
        val m = app.model
        m.saveProfile("Ана", "owl", grade = 3, selectedHub = PlatformHub.SCHOOL, isInitialOnboarding = true)
        m.selectSubject("Математика")
        app.awaitUntil("the saved profile") { app.storedProfile()?.name == "Ана" }
        // The new profile holds 100 coins, and the grade is copied to both the student grade and
        // the selected grade.
        assertEquals(100, app.storedProfile()?.coins)
        assertEquals(3, m.studentGrade.value)
        assertEquals(3, m.selectedGrade.value)
        assertEquals("Математика", m.selectedSubject.value)
        assertEquals(PlatformHub.SCHOOL, m.activeHub.value)
    }

    @Test
    fun quizTakesSingleMultipleAndTypedAnswersWithAHintAndEndsWithResults() = RunningApp().use { app ->
        val m = app.model
        m.saveProfile("Ана", "owl", grade = 3, selectedHub = PlatformHub.SCHOOL)
        // Waits for both the profile and all three questions, since the quiz is asserted to hold
        // three below.
        app.awaitUntil("the synced topic") { app.storedProfile() != null && m.allQuestions.value.count { it.remoteId?.startsWith("zad_3") == true } == 3 }
        m.startTopicQuiz(m.topics.value.first { it.title == "Разломци" }.id)
        app.awaitUntil("the quiz") { m.quizSession.value != null }
        assertEquals(3, m.quizSession.value!!.questions.size)
        m.requestHint()
        app.awaitUntil("the hint") { m.quizSession.value!!.hintRevealed }
        // The balance falls from 100 to 90, so the hint cost 10 coins.
        app.awaitUntil("the hint's price") { app.storedProfile()?.coins == 90 }

        // Answers each of the three questions correctly, whatever its type. The typed answer is
        // padded with spaces, so grading has to ignore the surrounding white space for the
        // correctness assertion to pass.
        repeat(3) {
            val q = m.quizSession.value!!.currentQuestion!!
            when (QuestionType.fromKey(q.type)) {
                QuestionType.SINGLE_CHOICE -> m.selectSingleOptionIndex(q.parsedCorrectIndices().single())
                QuestionType.MULTIPLE_CHOICE -> q.parsedCorrectIndices().forEach(m::toggleMultipleOptionIndex)
                else -> m.updateTypedAnswer(" ${q.parsedCorrectAnswers().first()} ")
            }
            m.submitCurrentAnswer()
            app.awaitUntil("the graded answer") { m.quizSession.value!!.isSubmitted }
            assertTrue(q.prompt, m.quizSession.value!!.isCurrentCorrect)
            m.nextQuestion()
        }
        val result = m.quizSession.value!!
        assertTrue(result.isFinished)
        assertEquals(3, result.totalCorrect)
        assertTrue(result.totalCoinsEarned > 0)
        // Quiz rewards are added on top of the post-hint balance of 90.
        app.awaitUntil("the rewards") { app.storedProfile()!!.coins == 90 + result.totalCoinsEarned }
    }

    @Test
    fun aWrongChoiceIsGradedWrongAndAHintWithoutCoinsIsRefused() = RunningApp().use { app ->
        val m = app.model
        // No profile is saved in this test, so the hint below is refused with a message and the
        // hint stays hidden.
        app.awaitUntil("the synced questions") { m.allQuestions.value.count { it.remoteId?.startsWith("zad_3") == true } == 3 }
        m.startTopicQuiz(m.topics.value.first { it.title == "Разломци" }.id)
        app.awaitUntil("the quiz") { m.quizSession.value != null }
        m.requestHint()
        app.awaitUntil("the refusal") { m.quizSession.value!!.hintMessage != null }
        assertFalse(m.quizSession.value!!.hintRevealed)
        val q = m.quizSession.value!!.currentQuestion!!
        when (QuestionType.fromKey(q.type)) {
            // Picks the first option index that is not among the correct ones.
            QuestionType.SINGLE_CHOICE -> m.selectSingleOptionIndex((q.parsedOptions().indices - q.parsedCorrectIndices().toSet()).first())
            // Where more than one option is correct, selecting only the first leaves the set
            // incomplete, and that must still grade as wrong.
            QuestionType.MULTIPLE_CHOICE -> m.toggleMultipleOptionIndex(q.parsedCorrectIndices().first())
            else -> m.updateTypedAnswer("999")
        }
        m.submitCurrentAnswer()
        app.awaitUntil("the graded answer") { m.quizSession.value!!.isSubmitted }
        assertFalse(m.quizSession.value!!.isCurrentCorrect)
    }

    @Test
    fun competitionPaysDoubleIsReportedToParentsAndARemedialStepIsMarkedDone() = RunningApp().use { app ->
        val m = app.model
        m.saveProfile("Ана", "owl", grade = 3, selectedHub = PlatformHub.SCHOOL)
        app.awaitUntil("the synced questions") { app.storedProfile() != null && m.allQuestions.value.any { it.remoteId == "zad_k3_1" } }
        val topic = m.topics.value.first { it.title == "Разломци" }
        m.startQuizSession(topic, SectionKind.COMPETITION.key, isDoublePoints = true)
        // The session is read at once, with no wait after starting it.
        val q = m.quizSession.value!!.currentQuestion!!
        when (QuestionType.fromKey(q.type)) {
            QuestionType.SINGLE_CHOICE -> m.selectSingleOptionIndex(q.parsedCorrectIndices().single())
            QuestionType.MULTIPLE_CHOICE -> q.parsedCorrectIndices().forEach(m::toggleMultipleOptionIndex)
            else -> m.updateTypedAnswer(q.parsedCorrectAnswers().first())
        }
        m.submitCurrentAnswer()
        app.awaitUntil("the graded answer") { m.quizSession.value!!.isSubmitted }
        // One correct competition answer with double points earns 20 coins.
        assertEquals(20, m.quizSession.value!!.lastEarnedCoins)
        app.awaitUntil("the parent report") { m.parentReport.value.totalSolvedAllTime == 1 }
        // One solved answer that is correct gives 100 percent accuracy.
        assertEquals(100, m.parentReport.value.overallAccuracyPercent)

        m.openRemedialFromWeakTopic(topic.id)
        val plan = m.remedialPlan.value!!
        // The plan built for the weak topic has three steps, and the first is played with its own
        // questions and step index.
        assertEquals(3, plan.steps.size)
        val step = plan.steps.first()
        m.startQuizSession(plan.topic, SectionKind.REMEDIAL.key, customQuestions = step.questions, modeTitle = step.titleCyrillic, remedialStepIndex = step.stepIndex)
        // Skipping through every question without answering finishes the session, and that alone
        // marks the step completed.
        repeat(step.questions.size) { m.nextQuestion() }
        assertTrue(m.quizSession.value!!.isFinished)
        assertTrue(m.remedialPlan.value!!.steps.first().isCompleted)
    }
}

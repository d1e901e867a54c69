/*
 * Runs a whole first visit through the phone-width screen: typing a name, choosing the fox avatar
 * and grade 3, learning one flashcard of the first topic, answering its three-question quiz
 * correctly, and switching the top bar to Latin. Each step taps visible labels or test tags. The
 * stored profile then confirms the avatar, the flashcard count and the coins shown.
 */
package com.example

import com.example.data.local.AvatarOption
import com.example.data.local.QuestionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h2400dp")
class MainActivityTest {

    // One test per class: Compose under Robolectric recomposes only in a JVM's first test.
    @Test
    fun startsOnTheHomeScreenOnboardsLearnsAndTakesAQuiz() = RunningApp().use { app ->
        app.awaitUntil("the home screen") { "Знањко" in app.shown() }
        app.type("Како се зовеш?", "Ана")
        // At 393dp wide, the grade 8 chip must still be laid out with a width rather than squeezed
        // to zero.
        assertTrue("grade 8 can be tapped on a phone", app.widthOf("8") > 0)
        app.click("Лисица")
        app.click("3")
        app.click("Почни")
        app.awaitUntil("the synced questions") { app.model.allQuestions.value.count { it.remoteId?.startsWith("zad_3") == true } == 3 }
        app.awaitUntil("the greeting") { app.shown().any { it.startsWith("Здраво, Ана!") } }
        assertEquals("the chosen avatar", AvatarOption.FOX.id, app.storedProfile()!!.avatarId)
        app.click("НАУЧИ")
        app.click("launch_topic_1")
        app.awaitUntil("the flashcard") { "Половина" in app.shown() }
        app.click("Научио сам!")
        app.awaitUntil("the learning reward") { app.storedProfile()!!.completedFlashcardsCount == 1 }
        app.click("ПРОВЕРИ ЗНАЊЕ")
        app.click("launch_topic_1")
        app.awaitUntil("the quiz") { app.model.quizSession.value != null }
        repeat(3) {
            val q = app.model.quizSession.value!!.currentQuestion!!
            when (QuestionType.fromKey(q.type)) {
                // Typed answers go through the view model, while choices are tapped by their
                // option text.
                QuestionType.TEXT_INPUT -> app.model.updateTypedAnswer(q.parsedCorrectAnswers().first())
                else -> q.parsedCorrectIndices().forEach { app.click(q.parsedOptions()[it]) }
            }
            app.click("Провери")
            app.awaitUntil("the grading") { app.shown().any { it.startsWith("✅ Тачно!") } }
            app.click("Даље")
        }
        app.awaitUntil("the results") { "Резултат: 3 / 3 тачно" in app.shown() }
        // The top bar's coin count must match the stored balance after the quiz rewards.
        app.awaitUntil("the coins in the top bar") { "🪙 ${app.storedProfile()!!.coins}" in app.shown() }
        app.click("top_bar_script")
        app.awaitUntil("the Latin script") { "Znanjko" in app.shown() }
    }
}

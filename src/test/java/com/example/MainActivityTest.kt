package com.example

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.data.local.PlatformHub
import com.example.data.local.QuestionType
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class MainActivityTest {

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun RunningApp.screen(): List<SemanticsNode> =
        nodes(composeRoot(controller.get().window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun RunningApp.shown(): List<String> = screen().flatMap { it.texts() }

    /** Clicks the clickable node holding the text (or carrying the test tag), once it shows. */
    private fun RunningApp.click(label: String) {
        awaitUntil("\"$label\" on screen") { screen().any { label in it.texts() || it.config.getOrNull(SemanticsProperties.TestTag) == label } }
        val target = screen().first { label in it.texts() || it.config.getOrNull(SemanticsProperties.TestTag) == label }
        var node: SemanticsNode? = target
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    // One test per class: Compose under Robolectric recomposes only in a JVM's first test.
    @Test
    fun startsOnTheHomeScreenAndTakesAQuizFromIt() = RunningApp().use { app ->
        app.awaitUntil("the home screen") { "Знањко" in app.shown() }
        app.model.saveProfile("Ана", "owl", grade = 3, selectedHub = PlatformHub.SHARPEN_MIND)
        app.awaitUntil("the synced questions") { app.model.allQuestions.value.count { it.remoteId?.startsWith("zad_3") == true } == 3 }
        app.awaitUntil("the greeting") { app.shown().any { it.startsWith("Здраво, Ана!") } }
        app.click("🎒 Основна школа")
        app.click("📚 Лекције и квизови")
        app.click("launch_topic_1")
        app.awaitUntil("the quiz") { app.model.quizSession.value != null }
        repeat(3) {
            val q = app.model.quizSession.value!!.currentQuestion!!
            when (QuestionType.fromKey(q.type)) {
                QuestionType.TEXT_INPUT -> app.model.updateTypedAnswer(q.parsedCorrectAnswers().first())
                else -> q.parsedCorrectIndices().forEach { app.click(q.parsedOptions()[it]) }
            }
            app.click("Провери")
            app.awaitUntil("the grading") { app.shown().any { it.startsWith("✅ Тачно!") } }
            app.click("Даље")
        }
        app.awaitUntil("the results") { "Резултат: 3 / 3 тачно" in app.shown() }
    }
}

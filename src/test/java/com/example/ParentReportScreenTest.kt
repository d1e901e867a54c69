package com.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class ParentReportScreenTest {

    // One test per class: Compose under Robolectric recomposes only in a JVM's first test.
    @Test
    fun aWeakChessTopicInTheParentReportLeadsToTheChessAcademy() = RunningApp().withProfile().use { app ->
        val m = app.model
        m.loadChessAcademy()
        app.awaitUntil("the challenges") { m.chessChallenges.value.isNotEmpty() && !m.isLoadingChess.value }
        m.submitChessChallengeResult(m.chessChallenges.value.first(), isCorrect = false, usedHint = false)
        app.click("📊 Извештај за родитеље")
        app.awaitUntil("the weak topic") { "Вежбај у Шаховској академији ♟️" in app.shown() }
        app.click("Вежбај у Шаховској академији ♟️")
        app.awaitUntil("the chess academy") { "📘 Лекције" in app.shown() }
    }
}

/*
 * Drives the running app along one path. A failed chess challenge makes a weak topic appear in the
 * parent report, and its link opens the chess academy. There, a grandmaster hint the child cannot
 * afford leads, through the earn-coins button, to the quiz module. Each step waits on model state
 * or on-screen text before the next click, because model updates and recomposition land
 * asynchronously.
 */
package com.example

import com.example.chess.ChessBotProfile
import com.example.chess.ChessHintTier
import com.example.data.local.AppModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class ParentReportScreenTest {

    // One test per class: Compose under Robolectric recomposes only in a JVM's first test.
    @Test
    fun aWeakChessTopicLeadsToTheAcademyWhereAHintTooDearSendsTheChildToEarnCoins() = RunningApp().use { app ->
        val m = app.model
        m.loadChessAcademy()
        app.awaitUntil("the challenges") { m.chessChallenges.value.isNotEmpty() && !m.isLoadingChess.value }
        m.submitChessChallengeResult(m.chessChallenges.value.first(), isCorrect = false, usedHint = false)
        app.click("📊 Извештај за родитеље")
        app.awaitUntil("the weak topic") { "Вежбај у Шаховској академији ♟️" in app.shown() }
        app.click("Вежбај у Шаховској академији ♟️")
        app.awaitUntil("the chess academy") { "📘 Лекције" in app.shown() }

        m.selectChessBot(ChessBotProfile.OWL_GRANDMASTER)
        m.requestChessGameHint(ChessHintTier.GRANDMASTER_MOVE)
        app.click("Реши задатке и заради новчиће")
        // Waiting for the prompt to clear, as well as for the module switch, checks that choosing
        // to earn coins also dismisses the insufficient-coins prompt.
        app.awaitUntil("the tasks") { m.insufficientCoinsPrompt.value == null && m.selectedModule.value == AppModule.QUIZ && "launch_topic_1" in app.tags() }
    }
}

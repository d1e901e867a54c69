/*
 * Drives the chess, Moj broj and Asocijacije screens and the update check by tapping labels and
 * test tags on the rendered Compose tree. The view model is read only to learn what to tap next or
 * to confirm a result. RunningApp.click waits for each label to appear, so the steps run in screen
 * order. Each "← Назад" returns to the hub before the next game is opened.
 */
package com.example

import com.example.data.local.PlatformHub
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class GameScreensTest {

    // One test per class: Compose under Robolectric recomposes only in a JVM's first test.
    @Test
    fun chessLessonsChallengesAndPlayMojBrojAsocijacijeAndTheUpdateCheckWorkFromTheirScreens() = RunningApp().use { app ->
        app.awaitUntil("the home screen") { "Знањко" in app.shown() }
        // The profile is saved in the school hub, so the chip tapped next switches hubs from the
        // screen.
        app.model.saveProfile("Ана", "owl", grade = 3, selectedHub = PlatformHub.SCHOOL)
        app.click("♟️ Изоштри ум")

        app.click("♟️ Шах")
        app.click("chess_sq_e2")
        app.click("chess_sq_e4")
        // Two history entries mean both the student's e2-e4 and the bot's reply are on the board;
        // after undo the history must be empty again.
        app.awaitUntil("the bot's reply") { app.model.chessGame.value.positionHistory.size == 2 && !app.model.chessGame.value.isBotThinking }
        app.click("chess_undo_button")
        app.awaitUntil("the undone move") { app.model.chessGame.value.positionHistory.isEmpty() }
        app.click("📘 Лекције")
        app.click("▶️ Пусти пример")
        app.awaitUntil("the played demo") { "🔁 Пусти пример поново" in app.shown() }
        app.click("🧩 Задаци")
        app.awaitUntil("the challenges") { !app.model.isLoadingChess.value && app.model.chessChallenges.value.isNotEmpty() }
        val challenge = app.model.chessChallenges.value[app.model.chessChallengeIndex.value]
        app.click("💡 Помоћ")
        app.awaitUntil("the hint") { "💡 " + challenge.hintCyrillic in app.shown() }
        // Choice challenges are solved by tapping the first correct answer's text. Move challenges
        // are solved by splitting the first UCI move, e.g. "e2e4" into "e2" and "e4", and tapping
        // those two square tags.
        if (challenge.choiceOptions.isNotEmpty()) app.click(challenge.choiceCorrectAnswers.first())
        else challenge.solutionMovesUci.first().let { listOf(it.take(2), it.substring(2, 4)) }.forEach { app.click("chess_sq_$it") }
        app.awaitUntil("the solved challenge") { "✅ " + challenge.explanationCyrillic in app.shown() }
        app.click("← Претходни задатак")
        app.awaitUntil("the previous challenge") { app.model.chessChallenges.value[app.model.chessChallengeIndex.value] != challenge }
        app.click("← Назад")

        app.click("🔢 Мој број")
        app.awaitUntil("the challenge") { !app.model.mojBrojState.value.isLoadingFromSupabase }
        val numbers = app.model.mojBrojState.value.currentChallenge
        app.click("${numbers.availableNumbers[0]}")
        app.click("C")
        app.awaitUntil("the cleared expression") { app.model.mojBrojState.value.tokens.isEmpty() }
        app.click("${numbers.availableNumbers[0]}")
        app.click("Провери")
        // A lone number is a whole expression, so the score line starts with that same number.
        app.awaitUntil("the score") { app.shown().any { it.startsWith("Твој број ${numbers.availableNumbers[0]}") } }
        app.click("← Назад")

        app.click("🧩 Асоцијације")
        app.awaitUntil("the puzzle") { !app.model.asocijacijeState.value.isLoadingFromSupabase }
        val puzzle = app.model.asocijacijeState.value.currentPuzzle
        // The first tile of column 0 is labelled with the column's Cyrillic label followed by 1,
        // and opening it shows term 0.
        app.click("${puzzle.columns[0].labelCyrillic}1")
        app.awaitUntil("the opened tile") { puzzle.columns[0].terms[0] in app.shown() }
        app.click("← Назад")

        app.click("Провери ажурирање")
        app.awaitUntil("the update modal") { "Ново ажурирање је стигло! 🚀 (v1.0.0.7)" in app.shown() }
        app.click("Преузми и инсталирај ажурирање")
        // Robolectric records the started intent, so the download link is read from its data.
        app.awaitUntil("the download link") { shadowOf(app.controller.get()).nextStartedActivity?.data.toString() == "https://example.org/znanjko.apk" }
        app.click("Подсети ме касније")
        app.awaitUntil("the closed modal") { "app_update_modal" !in app.tags() }
        assertTrue(app.model.appUpdateState.value.availableUpdate == null)
    }
}

/*
 * Walks the Кликерчић hub by tapping the screen: the first two scenes of a story, a
 * touch-the-picture task that pays marbles, and a sticker pack bought with them. Marble counts are
 * read from the view model and compared by difference, so the test does not depend on the starting
 * balance.
 */
package com.example

import com.example.klikercic.KlikercicCatalog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class KlikercicScreenTest {

    // One test per class: Compose under Robolectric recomposes only in a JVM's first test.
    @Test
    fun storiesTasksAndTheAlbumWorkFromTheScreen() = RunningApp().use { app ->
        app.awaitUntil("the home screen") { "Знањко" in app.shown() }
        app.click("🟢 Кликерчић")
        app.click("🎈 Играј са Кликерчићем")
        app.awaitUntil("the stories") { app.model.klikercicState.value.orderedLessons.isNotEmpty() }
        val lesson = app.model.klikercicState.value.orderedLessons.first()
        app.click("${lesson.heroEmoji} ${lesson.titleCyrillic}")
        // Matched as a substring of any shown text rather than as an exact string.
        app.awaitUntil("the first scene") { app.shown().any { "Лисица шета шумом." in it } }
        app.click("Даље →")
        app.awaitUntil("the second scene") { app.shown().any { "Угледа слатко грожђе." in it } }
        app.click("Затвори")

        app.click("🎯")
        app.click("👆 Додирни слику")
        // The chosen task kind is confirmed by its key before the task prompt is awaited.
        app.awaitUntil("the chosen kind") { app.model.klikercicState.value.selectedTaskTypeKey == "dodirni_sliku" }
        app.awaitUntil("the task") { "Додирни јабуку!" in app.shown() }
        val marbles = app.model.klikercicState.value.marbles
        app.click("🍎 Јабука")
        app.awaitUntil("the reward") { app.model.klikercicState.value.marbles == marbles + KlikercicCatalog.TASK_REWARD_MARBLES }

        app.click("📖")
        app.click("Кесица сличица • ${KlikercicCatalog.STICKER_PACK_COST_MARBLES} 🔮")
        app.awaitUntil("the pack") { "Залепи у албум" in app.shown() }
        // The balance after the pack is the one before the task, plus the task reward, minus the
        // pack's cost.
        assertEquals(marbles + KlikercicCatalog.TASK_REWARD_MARBLES - KlikercicCatalog.STICKER_PACK_COST_MARBLES, app.model.klikercicState.value.marbles)
    }
}

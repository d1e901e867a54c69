/*
 * Calls the Кликерчић parts of ZnanjkoViewModel in sequence after one initial onboarding: stories,
 * tasks, sticker packs, dress-up and the playroom. Each marble assertion builds on the previous
 * balance, so the steps must stay in this order for the expected numbers to hold.
 */
package com.example

import com.example.data.local.PlatformHub
import com.example.klikercic.KlikercicAgeGroup
import com.example.klikercic.KlikercicCatalog
import com.example.klikercic.KlikercicTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KlikercicTest {

    @Test
    fun hubServesStoriesTasksStickersDressUpAndThePlayroom() = RunningApp().use { app ->
        val m = app.model
        m.saveProfile("Ана", "owl", selectedHub = PlatformHub.KLIKERCIC, klikercicAgeGroup = KlikercicAgeGroup.YOUNG_3_4, isInitialOnboarding = true)
        // Lessons are read only after the load flag is set and the list is non-empty.
        app.awaitUntil("the Supabase content") { m.klikercicState.value.hasLoadedFromSupabase && m.klikercicState.value.orderedLessons.isNotEmpty() }
        val start = m.klikercicState.value
        // The onboarded balance is 110 marbles, and the pack check below starts from that literal.
        assertEquals(10 + 100, start.marbles)

        val lesson = start.orderedLessons.first()
        assertEquals("Лисица и грожђе", lesson.titleCyrillic)
        m.openKlikercicStorybook(lesson)
        m.setKlikercicStorybookScene(1)
        assertEquals(1, m.klikercicState.value.activeStorybookSceneIndex)
        m.closeKlikercicStorybook()
        assertNull(m.klikercicState.value.activeStorybookLesson)

        m.selectKlikercicTab(KlikercicTab.TASKS)
        app.awaitUntil("the tasks") { m.klikercicState.value.selectedTab == KlikercicTab.TASKS && m.klikercicState.value.orderedTasks.isNotEmpty() }
        m.recordKlikercicTaskSolved(m.klikercicState.value.orderedTasks.first().id)
        m.earnKlikercicMarbles(KlikercicCatalog.TASK_REWARD_MARBLES)
        m.nextKlikercicTask()

        m.buyKlikercicStickerPack()
        val afterPack = m.klikercicState.value
        assertEquals(110 + KlikercicCatalog.TASK_REWARD_MARBLES - KlikercicCatalog.STICKER_PACK_COST_MARBLES, afterPack.marbles)
        // One pack opens two stickers, and each of them is added to the collected set.
        assertEquals(2, afterPack.lastOpenedStickers.size)
        assertTrue(afterPack.collectedStickerIds.containsAll(afterPack.lastOpenedStickers.map { it.id }))
        m.dismissKlikercicOpenedPack()
        assertTrue(m.klikercicState.value.lastOpenedStickers.isEmpty())

        val item = KlikercicCatalog.dressUpItems.first()
        // The first call buys and equips the item, and the second only unequips it, so the balance
        // reflects a single payment.
        m.buyOrToggleKlikercicDressUp(item)
        assertTrue(item.id in m.klikercicState.value.equippedDressUpIds)
        assertEquals(afterPack.marbles - item.costMarbles, m.klikercicState.value.marbles)
        m.buyOrToggleKlikercicDressUp(item)
        assertTrue(item.id !in m.klikercicState.value.equippedDressUpIds)
        assertEquals(afterPack.marbles - item.costMarbles, m.klikercicState.value.marbles)

        m.selectKlikercicTab(KlikercicTab.PLAYROOM)
        // Playing a note leaves marbles unchanged, and only the memory-win reward moves the
        // balance below.
        m.playPianoNote(440.0)
        m.earnKlikercicMarbles(KlikercicCatalog.MEMORY_WIN_REWARD_MARBLES)
        assertEquals(afterPack.marbles - item.costMarbles + KlikercicCatalog.MEMORY_WIN_REWARD_MARBLES, m.klikercicState.value.marbles)
    }
}

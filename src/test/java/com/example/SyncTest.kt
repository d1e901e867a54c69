/*
 * Checks that the startup sync writes the grade 3 Supabase task rows into the local database and
 * links them to one topic.
 */
package com.example

import com.example.data.local.ZnanjkoDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private fun dao() = ZnanjkoDatabase.getInstance(RuntimeEnvironment.getApplication()).znanjkoDao()

    @Test
    fun startupSyncBringsTheGradesLessonsAndQuestionsFromSupabase() = RunningApp().use { app ->
        app.awaitUntil("the stub's questions") { runBlocking { dao().observeAllQuestions().first() }.any { it.remoteId == "zad_3_3" } }
        val questions = runBlocking { dao().observeAllQuestions().first() }.filter { it.remoteId?.startsWith("zad_3") == true }
        assertEquals(listOf("jedan_odgovor", "vise_odgovora", "upisivanje"), questions.sortedBy { it.remoteId }.map { it.type })
        val topic = runBlocking { dao().getTopicByMetaOnce(3, "Математика", "Разломци") }
        // Every synced question must point at the grade 3 Математика/Разломци topic row, so the
        // sync has to create or match that topic.
        assertTrue(topic != null && questions.all { it.topicId == topic.id })
    }
}

/*
 * Exercises settings held by the app's model: audio toggles and volume, the student's grade, the
 * Cyrillic/Latin script mode and the update check. Most tests read state right after calling the
 * setters. A wait guards the work that lands asynchronously, such as saving the profile, switching
 * script or fetching an update.
 */
package com.example

import com.example.data.local.PlatformHub
import com.example.util.ScriptMode
import com.example.util.toLatinScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun audioSettingsChangeMusicVolumeAndSoundEffects() = RunningApp().use { app ->
        val m = app.model
        m.setBackgroundMusicEnabled(false)
        // 1.5 is above the volume range, and the assertion below expects it clamped to 1.
        m.setBackgroundMusicVolume(1.5f)
        m.setSoundEffectsEnabled(false)
        // With effects off, playing a sound and speaking must simply not fail; nothing here
        // asserts on their output.
        m.playSuccessSound()
        m.speakVoice(null, "Здраво!")
        val audio = m.audioSettings.value
        assertFalse(audio.musicEnabled)
        assertEquals(1f, audio.musicVolume)
        assertFalse(audio.soundEffectsEnabled)
        // Toggling from the disabled state set above is expected to turn music back on.
        m.toggleBackgroundMusic()
        assertEquals(true, m.audioSettings.value.musicEnabled)
    }

    @Test
    fun theChildsGradeStaysWithinOneToEightAndIsTheOneBrowsed() = RunningApp().use { app ->
        val m = app.model
        // 12 is above the top grade, so both the student's grade and the browsed grade are
        // expected to settle at 8.
        m.setStudentGrade(12)
        assertEquals(8, m.studentGrade.value)
        assertEquals(8, m.selectedGrade.value)
    }

    @Test
    fun scriptModeTurnsTheProfileToLatin() = RunningApp().use { app ->
        val m = app.model
        m.saveProfile("Ана", "owl", selectedHub = PlatformHub.SCHOOL)
        app.awaitUntil("the profile") { m.profile.value != null }
        m.toggleScriptMode()
        app.awaitUntil("Latin") { m.scriptMode.value == ScriptMode.LATIN }
        assertEquals("Ljubav i Đorđe", toLatinScript("Љубав и Ђорђе"))
    }

    @Test
    fun updateCheckFindsTheNewerVersionAndTheModalCloses() = RunningApp().use { app ->
        val m = app.model
        m.checkForAppUpdate(isManual = true)
        app.awaitUntil("the update") { m.appUpdateState.value.availableUpdate != null }
        assertEquals(10007, m.appUpdateState.value.availableUpdate!!.versionCode)
        m.dismissUpdateModal()
        assertNull(m.appUpdateState.value.availableUpdate)
    }
}

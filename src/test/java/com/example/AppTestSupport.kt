package com.example

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.ZnanjkoDatabase
import com.example.ui.viewmodel.ZnanjkoViewModel
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.SupabaseStub

/** Starts the Supabase stand-in, points the app at it and launches MainActivity on a fresh database. */
class RunningApp(tables: Map<String, List<JSONObject>> = SupabaseStub.defaultTables()) : AutoCloseable {
    val stub = SupabaseStub(tables)
    val controller: ActivityController<MainActivity>
    val model: ZnanjkoViewModel

    init {
        System.setProperty("znanjko.supabase.url", stub.url)
        System.setProperty("znanjko.supabase.key", "test-anon-key")
        // The database is a process-wide singleton; each test starts on its own.
        ZnanjkoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        model = ViewModelProvider(controller.get())[ZnanjkoViewModel::class.java]
    }

    /** Runs the main looper until the condition holds, letting background work finish between tries. */
    fun awaitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    override fun close() {
        controller.pause().stop().destroy()
        stub.close()
        System.clearProperty("znanjko.supabase.url")
    }
}

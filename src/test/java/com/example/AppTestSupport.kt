package com.example

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.PlatformHub
import com.example.data.local.ZnanjkoDatabase
import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import stubs.SupabaseStub

/** Starts the Supabase stand-in, points the app at it and launches MainActivity on a fresh database. */
class RunningApp(tables: Map<String, List<JSONObject>> = SupabaseStub.defaultTables()) : AutoCloseable {
    val stub = SupabaseStub(tables)
    val controller: ActivityController<MainActivity>
    val model: ZnanjkoViewModel
    private val subscriptions = CoroutineScope(Dispatchers.Main + Job())

    init {
        // Dispatchers.Main keeps the first test's looper; each test binds it to its own.
        Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())
        System.setProperty("znanjko.supabase.url", stub.url)
        System.setProperty("znanjko.supabase.key", "test-anon-key")
        // The database is a process-wide singleton; each test starts on its own.
        ZnanjkoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as ZnanjkoDatabase?)?.close()
            set(null, null)
        }
        val db = ZnanjkoDatabase.getInstance(RuntimeEnvironment.getApplication())
        Thread { db.clearAllTables() }.apply { start() }.join()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        model = ViewModelProvider(controller.get())[ZnanjkoViewModel::class.java]
        // Collected the way the root screen collects them, which Compose does only in a JVM's first test.
        listOf(model.profile, model.topics, model.allFlashcards, model.allQuestions, model.allAttempts, model.parentReport, model.scriptMode)
            .forEach { flow -> subscriptions.launch { flow.collect {} } }
    }

    /** Saves a grade-3 profile in the Sharpen-mind hub and waits until it is stored. */
    fun withProfile() = apply {
        model.saveProfile("Ана", "owl", grade = 3, selectedHub = PlatformHub.SHARPEN_MIND)
        awaitUntil("the profile") { storedProfile() != null }
    }

    /** The profile as stored, read from the database rather than through the view model's flow. */
    fun storedProfile() = runBlocking { ZnanjkoDatabase.getInstance(RuntimeEnvironment.getApplication()).znanjkoDao().getProfileOnce() }

    /** Runs the main looper until the condition holds, letting background work finish between tries. */
    fun awaitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            // The looper's clock moves only when told, so delayed work (the bot's pause) runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class) composeRoot(controller.get().window.decorView)?.measureAndLayoutForTest()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    override fun close() {
        subscriptions.cancel()
        controller.pause().stop().destroy()
        stub.close()
        System.clearProperty("znanjko.supabase.url")
        Dispatchers.resetMain()
    }

    // The screen, read through Compose semantics as an accessibility service would.
    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    /** Every node on the activity's window and on any dialog shown over it. */
    fun screen(): List<SemanticsNode> =
        (listOf(controller.get().window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull(::composeRoot).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun shown(): List<String> = screen().flatMap { it.texts() }

    /** The laid-out width in pixels of the control holding the text. */
    fun widthOf(label: String): Int = node(label, SemanticsActions.OnClick).size.width

    /** The test tags on screen. */
    fun tags(): List<String> = screen().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** The node holding the text (or carrying the test tag), or its nearest ancestor offering the action. */
    private fun node(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>): SemanticsNode {
        awaitUntil("\"$label\" on screen") { screen().any { label in it.texts() || it.config.getOrNull(SemanticsProperties.TestTag) == label } }
        var node: SemanticsNode? = screen().first { label in it.texts() || it.config.getOrNull(SemanticsProperties.TestTag) == label }
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        return node!!
    }

    private fun <T> find(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): T = node(label, action).config[action]

    fun click(label: String) {
        find(label, SemanticsActions.OnClick).action!!.invoke()
    }

    /** Types into the text field labelled so. */
    fun type(label: String, text: String) {
        find(label, SemanticsActions.SetText).action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
    }
}

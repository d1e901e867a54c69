package com.example

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun startsOnTheHomeScreen() {
        RunningApp().use { app ->
            app.awaitUntil("the first sync") { !app.model.isSyncingSupabase.value }
            val root = composeRoot(app.controller.get().window.decorView) ?: error("no Compose view")
            val shown = texts(root.semanticsOwner.unmergedRootSemanticsNode)
            assertTrue(shown.toString(), "Знањко" in shown)
            assertTrue(shown.toString(), shown.any { "Основна школа" in it })
        }
    }
}

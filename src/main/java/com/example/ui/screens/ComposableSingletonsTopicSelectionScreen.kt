/*
 * Keeps four composable lambdas as fields of a singleton object, so each is built once and reused:
 * a back-arrow icon, an empty slot, a section heading and a spacer. The last two run in
 * LazyItemScope and so serve as lazy list items.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.util.tr

// Shared composable lambdas used by the topic selection screen.
object `ComposableSingletons$TopicSelectionScreenKt` {
    internal val `lambda$-1365504163`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = tr("Назад")
            )
        }
    /**
     * Emits no UI at all.
     */
    internal val `lambda$-1055858631`: @Composable () -> Unit =
        {

        }
    /**
     * Color and text style come from the current MaterialTheme, so the heading follows the active
     * color scheme and typography.
     */
    internal val `lambda$940668629`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = tr("3. Област / Лекција"),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium
            )
        }
    /**
     * Adds 20 dp of vertical space as its own list item.
     */
    internal val `lambda$-1001440426`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(20.dp))
        }
}

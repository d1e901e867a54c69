/*
 * Keeps two composable lambdas as fields of a singleton object, so each is built once and reused:
 * a back-arrow icon and a gap for lazy list items. Neither reads any state or parameter.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.util.tr

// Shared composable lambdas used by the remedial path screen.
object `ComposableSingletons$RemedialPathScreenKt` {
    internal val `lambda$-1575353621`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = tr("Назад")
            )
        }
    /**
     * Runs in LazyItemScope, so it is placed as a lazy list item that adds 16 dp of vertical
     * space.
     */
    internal val `lambda$-1539920285`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(16.dp))
        }
}

/*
 * Keeps five fixed composable lambdas on one object. Two have a LazyItemScope receiver and draw
 * only empty vertical space, 14 dp and 16 dp. The other three draw small, white, extra-bold labels
 * that differ only in their string, and each string passes through tr.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.util.tr

internal object ComposableSingletonsHomeScreenKt {
    /**
     * The LazyItemScope receiver means this fits only where lazy-list item content is expected,
     * and it adds nothing but 14 dp of blank height.
     */
    internal val lambda_1413528352: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(14.dp))
    }

    internal val lambda_132813824: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * The color is fixed to white rather than read from MaterialTheme, so this label stays white
     * whatever colors surround it.
     */
    internal val lambda_2012605055: @Composable () -> Unit = {
        Text(text = tr("СЛАГАЛИЦА ИЗАЗОВ 🧩"), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
    }

    internal val lambda_2038988502: @Composable () -> Unit = {
        Text(text = tr("ШАХОВСКА АКАДЕМИЈА ♟️"), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
    }

    internal val lambda_2065392361: @Composable () -> Unit = {
        Text(text = tr("МАТЕМАТИЧКИ ДУЕЛ 🔢"), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
    }
}

/*
 * Holds two parameterless composable lambdas as fields of one object: a back-arrow icon and a hint
 * row that puts an amber bolt icon beside a text. Each lambda is created once and can be passed
 * wherever composable content with no parameters is expected.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AmberTrophyDark
import com.example.ui.theme.OnAmberContainer
import com.example.util.tr

/**
 * As a Kotlin object, its vals are initialized once on first access and then shared, so every read
 * of a field returns the same lambda instance.
 */
internal object ComposableSingletonsCompetitionScreenKt {
    // Back arrow icon for the top bar
    internal val lambda_298874005: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = tr("Назад"))
    }

    // Hint banner with a bolt icon
    internal val lambda_1530731247: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // With contentDescription null, the icon has no label for accessibility services, so
            // only the Text beside it gives the row readable content.
            Icon(imageVector = Icons.Rounded.Bolt, contentDescription = null, modifier = Modifier.size(26.dp), tint = AmberTrophyDark)
            // The Text gets the row's width left after the 26 dp icon and the 10 dp gap, and the
            // string passes through tr before it is shown.
            Text(text = tr("Проучи трикове и замке са такмичења испод, а затим освоји дупло више XP поена и новчића!"), color = OnAmberContainer, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

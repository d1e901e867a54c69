/*
 * Holds five composable lambdas that capture no state, each built once in a private property and
 * handed out by a matching getter. A getter returns the same stored instance on every call, so a
 * caller passing it as button or banner content gets an identical lambda across recompositions.
 * The lambdas cover a success label, three icon-only contents and a result row with an icon and
 * text.
 */
package com.example.klikercic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.CorrectGreen
import com.example.util.tr

// Shared, capture-free composable lambdas used by the extras screen.
object `ComposableSingletons$KlikercicExtrasScreenKt` {

    /**
     * White extra-bold label with 20 dp horizontal and 8 dp vertical padding, so it is readable
     * only on a filled, colored container behind it.
     */
    private val `_lambda$_1246899976`: @Composable () -> Unit = {
        Text(tr("Супер! ✓"), modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelLarge)
    }

    private val `_lambda$_599744612`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Rounded.Undo, contentDescription = tr("Врати потез"))
    }

    private val `_lambda$_1548894765`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = tr("Обриши цртеж"))
    }

    private val `lambda$786419360`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Refresh, contentDescription = tr("Нова игра"))
    }

    private val `lambda$390166859`: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription marks the icon as decorative for accessibility services;
            // the Text beside it carries the meaning.
            Icon(imageVector = Icons.Rounded.CheckCircle, contentDescription = null, tint = CorrectGreen)
            // Fixed 8 dp gap between icon and text; the Row's Center arrangement keeps the pair
            // centered as one group.
            Spacer(modifier = Modifier.size(8.dp))
            Text(tr("БРАВО! Освојио/ла си +3 🔮 кликера!"), color = NightGold, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
        }
    }

    /**
     * Only returns the stored property, so no lambda is allocated per call.
     */
    fun `getLambda$_1246899976$app`(): @Composable () -> Unit = `_lambda$_1246899976`

    fun `getLambda$_1548894765$app`(): @Composable () -> Unit = `_lambda$_1548894765`

    fun `getLambda$_599744612$app`(): @Composable () -> Unit = `_lambda$_599744612`

    fun `getLambda$390166859$app`(): @Composable () -> Unit = `lambda$390166859`

    fun `getLambda$786419360$app`(): @Composable () -> Unit = `lambda$786419360`
}

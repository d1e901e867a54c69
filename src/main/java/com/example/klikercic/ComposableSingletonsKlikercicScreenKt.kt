/*
 * Stores fifteen composable lambdas that capture nothing, each in a private property with exactly
 * one getter returning it. Receiver types differ: most are plain, several take RowScope for
 * Row-shaped slots, one takes LazyItemScope and one takes AnimatedVisibilityScope. The surface
 * lambda reuses the text lambda just above it as its content, and both are also exposed on their
 * own.
 */
package com.example.klikercic

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AmberTrophy
import com.example.ui.theme.CobaltPrimary
import com.example.util.tr

// Shared, capture-free composable lambdas used by the main screen.
object `ComposableSingletons$KlikercicScreenKt` {

    /**
     * The LazyItemScope receiver lets this be passed as a lazy list item's content; it only adds
     * 16 dp of vertical space.
     */
    private val `lambda$1870579990`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * Compact pill content: a 16 dp sync icon and a small bold label, both in CobaltPrimary, with
     * 4 dp between them from spacedBy.
     */
    private val `_lambda$_439080090`: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Rounded.Sync, contentDescription = tr("Освежи приче"), modifier = Modifier.size(16.dp), tint = CobaltPrimary)
            Text(tr("Освежи"), color = CobaltPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
    }

    /**
     * The RowScope receiver matches slots such as a Material3 button's content lambda; here it
     * holds a single plain text label.
     */
    private val `lambda$353659602`: @Composable RowScope.() -> Unit = {
        Text("📖 Отвори сликовницу")
    }

    /**
     * 12 dp padding around a 28 dp icon gives a content box of 12 + 28 + 12 = 52 dp on each side.
     */
    private val `_lambda$_24464179`: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(12.dp), contentAlignment = Alignment.Center) {
            Icon(imageVector = Icons.Rounded.VolumeUp, contentDescription = tr("Пусти Софијин глас"), modifier = Modifier.size(28.dp), tint = Color.White)
        }
    }

    /**
     * An 18 dp back-arrow icon and a label, both white, separated by a 4 dp spacer and centered as
     * a group.
     */
    private val `lambda$2102283794`: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = tr("Претходна сцена"), modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(modifier = Modifier.size(4.dp))
            Text(tr("Претходна"), color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelLarge)
        }
    }

    /**
     * Same content as `_lambda$_255484496`, but a separate instance, so the two getters return
     * different objects; the description is a literal, not passed through tr.
     */
    private val `lambda$868304043`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "Затвори")
    }

    private val `lambda$855327086`: @Composable RowScope.() -> Unit = {
        Text("←")
    }

    /**
     * Icon, an 8 dp width spacer, then the label; width is the relevant axis because RowScope lays
     * children out horizontally.
     */
    private val `_lambda$_1926835881`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.VolumeUp, contentDescription = "Читај")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Прочитај")
    }

    private val `_lambda$_255484496`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "Затвори")
    }

    /**
     * Matches `_lambda$_1926835881` except for the label text.
     */
    private val `lambda$1974934730`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.VolumeUp, contentDescription = "Читај")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Прочитај поново")
    }

    /**
     * As in `lambda$855327086`, the arrow is part of the text string rather than an icon.
     */
    private val `_lambda$_402271258`: @Composable RowScope.() -> Unit = {
        Text("← Претходна")
    }

    private val `lambda$1708743479`: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(12.dp), contentAlignment = Alignment.Center) {
            // Same structure as `_lambda$_24464179`, but with a 26 dp icon, so the box is 12 + 26
            // + 12 = 50 dp on each side.
            Icon(imageVector = Icons.Rounded.VolumeUp, contentDescription = tr("Слушај Софијин глас"), modifier = Modifier.size(26.dp), tint = Color.White)
        }
    }

    // Intentionally renders nothing.
    private val `lambda$1573606985`: @Composable () -> Unit = {
    }

    /**
     * Centered bold DarkSlateWhite text with 14 dp padding; it is the content of the DarkSlateBg
     * surface below.
     */
    private val `_lambda$_1948864661`: @Composable () -> Unit = {
        Text(text = tr("Хмм, пробај другу слику! Можеш ти то! ✨"), modifier = Modifier.padding(14.dp), color = DarkSlateWhite, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
    }

    /**
     * Usable as an AnimatedVisibility content block; the full-width rounded surface with a 2 dp
     * AmberTrophy border takes the text lambda above by reference instead of repeating it.
     */
    private val `_lambda$_1836034864`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = DarkSlateBg, border = BorderStroke(2.dp, AmberTrophy), content = `_lambda$_1948864661`)
    }

    /**
     * Each getter returns its property unchanged with the same receiver type, so a RowScope lambda
     * fits only where a Row scope is supplied.
     */
    fun `getLambda$_1836034864$app`(): @Composable AnimatedVisibilityScope.() -> Unit = `_lambda$_1836034864`

    fun `getLambda$_1926835881$app`(): @Composable RowScope.() -> Unit = `_lambda$_1926835881`

    fun `getLambda$_1948864661$app`(): @Composable () -> Unit = `_lambda$_1948864661`

    fun `getLambda$_24464179$app`(): @Composable () -> Unit = `_lambda$_24464179`

    fun `getLambda$_255484496$app`(): @Composable () -> Unit = `_lambda$_255484496`

    fun `getLambda$_402271258$app`(): @Composable RowScope.() -> Unit = `_lambda$_402271258`

    fun `getLambda$_439080090$app`(): @Composable () -> Unit = `_lambda$_439080090`

    fun `getLambda$1573606985$app`(): @Composable () -> Unit = `lambda$1573606985`

    fun `getLambda$1708743479$app`(): @Composable () -> Unit = `lambda$1708743479`

    fun `getLambda$1870579990$app`(): @Composable LazyItemScope.() -> Unit = `lambda$1870579990`

    fun `getLambda$1974934730$app`(): @Composable RowScope.() -> Unit = `lambda$1974934730`

    fun `getLambda$2102283794$app`(): @Composable () -> Unit = `lambda$2102283794`

    fun `getLambda$353659602$app`(): @Composable RowScope.() -> Unit = `lambda$353659602`

    fun `getLambda$855327086$app`(): @Composable RowScope.() -> Unit = `lambda$855327086`

    /**
     * Returns one of the two close-icon lambdas; `getLambda$_255484496$app` returns the other.
     */
    fun `getLambda$868304043$app`(): @Composable () -> Unit = `lambda$868304043`
}

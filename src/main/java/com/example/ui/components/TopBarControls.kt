/*
 * The small controls of the app's top bar: the coin and marble counters, the grade chip with its
 * menu of grades, the script switch, the database refresh and the music mute. Each shows the value
 * it is given and hands taps back to its caller.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.MusicOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CoinGold
import com.example.ui.theme.CoinText
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.VioletContainer
import com.example.ui.theme.OnVioletContainer
import com.example.util.LocalScriptMode
import com.example.util.ScriptMode
import com.example.util.tr

/**
 * Shared by both counters; 50 percent corners give a capsule, and the tag lets tests find each
 * pill.
 */
@Composable
private fun CounterPill(text: String, color: Color, textColor: Color, tag: String) {
    Surface(shape = RoundedCornerShape(50), color = color, modifier = Modifier.testTag(tag)) {
        Text(text, color = textColor, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

/**
 * The count is shown as given, with no formatting or cap.
 */
@Composable
fun CoinCounterPill(coins: Int) = CounterPill("🪙 $coins", CoinGold, CoinText, "top_bar_coins")

/**
 * Same pill in violet colours, tagged "top_bar_marbles" for tests.
 */
@Composable
fun MarbleCounterPill(marbles: Int) = CounterPill("🔮 $marbles", VioletContainer, OnVioletContainer, "top_bar_marbles")

/** The chosen grade; a tap opens the list of grades 1 to 8. */
@Composable
fun GradeSelectorChip(grade: Int, onSelectGrade: (Int) -> Unit) {
    // remember keeps expanded across recompositions, but it resets to closed when the chip leaves
    // the composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }, modifier = Modifier.testTag("top_bar_grade")) { Text(tr("$grade. разред"), fontWeight = FontWeight.Bold) }
        // Choosing a grade closes the menu before calling onSelectGrade. The current grade is
        // listed too, and choosing it still calls back.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (1..8).forEach { g ->
                DropdownMenuItem(text = { Text(tr("$g. разред")) }, onClick = { expanded = false; onSelectGrade(g) })
            }
        }
    }
}

/** Names the other script, the one a tap switches to. */
@Composable
fun ScriptToggleChip(onToggle: () -> Unit) {
    TextButton(onClick = onToggle, modifier = Modifier.testTag("top_bar_script")) {
        // The labels are not passed through tr, so each stays in its own script whatever the mode.
        Text(if (LocalScriptMode.current == ScriptMode.CYRILLIC) "ABC" else "АБВ", fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
fun RefreshDatabaseIconButton(isRefreshing: Boolean, onRefresh: () -> Unit) {
    // Disabled while isRefreshing is true, so this button cannot start a second refresh; for that
    // time a spinner replaces the icon.
    IconButton(onClick = onRefresh, enabled = !isRefreshing, modifier = Modifier.testTag("top_bar_refresh")) {
        if (isRefreshing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        else Icon(Icons.Rounded.Refresh, contentDescription = tr("Освежи базу"), tint = CobaltPrimary)
    }
}

@Composable
fun MusicMuteToggleButton(musicEnabled: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle, modifier = Modifier.testTag("top_bar_music")) {
        // The icon shows the current state, while the content description names the action a tap
        // performs.
        Icon(
            if (musicEnabled) Icons.Rounded.MusicNote else Icons.Rounded.MusicOff,
            contentDescription = tr(if (musicEnabled) "Искључи музику" else "Укључи музику"),
            tint = CobaltPrimary
        )
    }
}

/*
 * Tells the child that a hint costs more coins than the wallet holds: how many are needed, held
 * and missing, and that a running chess match is kept. It offers to go and earn coins with tasks
 * or to close the prompt.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AmberTrophy
import com.example.ui.theme.AmberTrophyDark
import com.example.util.tr

@Composable
fun InsufficientCoinsModal(
    prompt: InsufficientCoinsPrompt,
    avatarId: String,
    currentBalance: Int,
    onJumpToTasks: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { KidAvatarImage(avatar = avatarId, size = 64.dp, borderColor = AmberTrophy, borderWidth = 3.dp) },
        title = { Text(tr("Недовољно новчића 🪙")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("${prompt.hintTitleCyrillic}: потребно ${prompt.requiredCoins} 🪙, имаш $currentBalance 🪙 — недостаје још ${prompt.missingCoins} 🪙."))
                if (prompt.hasSavedMatch) Text(tr("Твоја партија је сачувана и чека те."))
            }
        },
        confirmButton = {
            Game3DButton(
                text = tr("Реши задатке и заради новчиће"),
                onClick = onJumpToTasks,
                backgroundColor = AmberTrophy,
                darkColor = AmberTrophyDark,
                modifier = Modifier.fillMaxWidth(),
                testTag = "insufficient_coins_jump_button"
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Затвори")) } }
    )
}

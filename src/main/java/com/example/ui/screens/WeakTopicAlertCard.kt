/*
 * Renders a card that warns about one weak topic and offers a practice button. A header row pairs
 * a red warning icon with the topic title and a summary line built from the alert's grade,
 * subject, accuracy and attempt count. Below it, a full-width button's label depends on the
 * subject, and a click only hands the alert's topicId to the caller, which decides where to go.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.components.Game3DButton
import com.example.ui.theme.RoseBoost
import com.example.ui.theme.RoseBoostDark
import com.example.ui.theme.WrongRed
import com.example.ui.viewmodel.WeakTopicAlert
import com.example.util.tr

@Composable
fun WeakTopicAlertCard(alert: WeakTopicAlert, onPracticeWeakTopic: (String) -> Unit) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Rounded.WarningAmber, contentDescription = tr("Потребно вежбање"), modifier = Modifier.size(28.dp), tint = WrongRed)
            // weight(1f) gives the text column the width left after the 28dp icon, so long titles
            // wrap instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = tr(alert.topicTitle), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                // A grade of zero or below swaps the grade label for the extracurricular one. For
                // example, grade 3 with 42% over 12 attempts reads "3. разред • subject • Тачност:
                // 42% (12 покушаја)". tr receives the string with all values already filled in.
                Text(text = tr("${if (alert.grade > 0) "${alert.grade}. разред" else "Ваннаставне активности"} • ${alert.subject} • Тачност: ${alert.accuracyPercent}% (${alert.totalAttempts} покушаја)"), style = MaterialTheme.typography.bodySmall, color = WrongRed)
            }
        }

        // The button points to the game that matches the alert's subject
        val practiceLabel = when (alert.subject) {
            "Шах" -> tr("Вежбај у Шаховској академији ♟️")
            "Асоцијације" -> tr("Вежбај Школске Асоцијације 🧩")
            "Мој Број" -> tr("Вежбај у игри Мој Број 🔢")
            else -> tr("Вежбај у Допунској настави")
        }

        // The label varies with the subject, but the callback always gets the same topicId, and
        // the test tag embeds it so each card's button can be told apart.
        Game3DButton(
            text = practiceLabel,
            onClick = { onPracticeWeakTopic(alert.topicId) },
            baseColor = RoseBoost,
            shadowColor = RoseBoostDark,
            modifier = Modifier.fillMaxWidth(),
            idleIcon = Icons.Rounded.TrendingUp,
            testTag = "practice_weak_${alert.topicId}"
        )
    }
}

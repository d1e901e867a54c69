/*
 * Draws one weak-topic alert, picked by index from a fixed list, as a full-width rounded card in
 * softened wrong-answer colours, and passes the alert and the practice callback to
 * WeakTopicAlertContent for the card's inner layout.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.WrongRed
import com.example.ui.theme.WrongRedSoft
import com.example.ui.viewmodel.WeakTopicAlert

internal class WeakTopicItemContent(
    private val items: List<WeakTopicAlert>,
    private val onPracticeWeakTopic: (WeakTopicAlert) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        val alert = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = WrongRedSoft.copy(alpha = 0.65f),
            border = BorderStroke(1.5.dp, WrongRed.copy(alpha = 0.5f))
        ) {
            // The practice callback is forwarded unchanged, together with this alert.
            WeakTopicAlertContent(alert, onPracticeWeakTopic)
        }
    }
}

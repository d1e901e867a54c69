/*
 * Draws one step of the remedial path as a lazy-list row: a rounded card tinted by completion
 * state, then a short vertical connector bar if more steps follow. The step itself is read from
 * items at the given index, but whether a connector is drawn depends on that index's position in
 * plan.steps. The card's inner content is handed to RemedialPathStepContent along with the accent
 * pair and the start callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.ui.theme.EmeraldContainer
import com.example.ui.theme.EmeraldLearn
import com.example.ui.theme.EmeraldLearnDark
import com.example.ui.theme.RoseBoost
import com.example.ui.theme.RoseBoostDark
import com.example.ui.viewmodel.RemedialPlanState
import com.example.ui.viewmodel.RemedialStep

/**
 * Called once per row with that row's index; items[index] throws if the index is past the end of
 * items.
 */
@Composable
private fun LazyItemScope.RemedialPathStepItem(
    items: List<RemedialStep>,
    plan: RemedialPlanState,
    onStartStep: (RemedialStep) -> Unit,
    index: Int,
) {
    val step = items[index]
    val completed = step.isCompleted
    // Completed steps take the emerald pair and pending ones the rose pair; the border and
    // connector both use accent.
    val accent = if (completed) EmeraldLearn else RoseBoost
    val accentDark = if (completed) EmeraldLearnDark else RoseBoostDark
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = if (completed) EmeraldContainer.copy(alpha = 0.45f) else MaterialTheme.colorScheme.surface,
            border = BorderStroke(2.dp, accent.copy(alpha = 0.55f)),
        ) {
            RemedialPathStepContent(
                completed = completed,
                step = step,
                stepIndex = index,
                onStartStep = onStartStep,
                accent = accent,
                accentDark = accentDark,
            )
        }
        // Connector between consecutive steps, omitted after the last one.
        if (index < plan.steps.lastIndex) {
            // With 4 steps, lastIndex is 3, so rows 0 to 2 get a connector and row 3 does not; an
            // empty plan gives -1, so no row does.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A 4 by 16 dp bar, fully rounded by the 50% corner and centered in the full-width
                // box.
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(16.dp)
                        .clip(RoundedCornerShape(50))
                        .background(accent.copy(alpha = 0.45f)),
                )
            }
        }
    }
}

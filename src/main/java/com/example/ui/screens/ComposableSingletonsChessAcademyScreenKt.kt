/*
 * Keeps fixed composable lambdas as top-level values, so the academy screen can pass the same
 * icon, label and spacer content on each recomposition instead of building new lambdas. Every
 * visible text and content description goes through tr. Colors come from the app theme constants
 * or from MaterialTheme. The spacer values take a LazyItemScope receiver, so they fit only as lazy
 * list item content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.EmeraldLearnDark
import com.example.util.tr

/**
 * Uses the auto-mirrored arrow, so it points the other way in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = tr("Назад")
    )
}
/**
 * Tinted with CobaltPrimary, while the back icon keeps the default content color.
 */
internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = tr("Освежи шаховску базу"),
        tint = CobaltPrimary
    )
}
/**
 * Shows the same Refresh image as refreshIcon but with its own description and the
 * onSurfaceVariant tint, centered in a Box that wraps the icon.
 */
internal val boxedRefreshIcon: @Composable () -> Unit = {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = tr("Врати на почетак"),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
/**
 * Adds 16 dp of empty height as a list item; secondSpacerItem has the same body.
 */
internal val firstSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(16.dp)) }
/**
 * Small bold label with 8 dp horizontal and 4 dp vertical padding.
 */
internal val solvedLabel: @Composable () -> Unit = {
                            Text(
                                text = tr("Решено ✅"),
                                style = MaterialTheme.typography.labelSmall,
                                color = EmeraldLearnDark,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                        }
/**
 * Centers the bold labelLarge text inside a wrapping Box.
 */
internal val previousButtonBox: @Composable () -> Unit = {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                text = tr("← Претходни"),
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
internal val secondSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(16.dp)) }

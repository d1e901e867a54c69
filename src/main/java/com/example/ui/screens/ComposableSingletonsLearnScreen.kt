/*
 * Holds one composable lambda on a single object that draws the rounded auto-mirrored back arrow,
 * labelled through tr, the same icon the competition screen object draws.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.util.tr

internal object ComposableSingletonsLearnScreenKt {
    // Back arrow icon for the top bar
    internal val lambda_50888395: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = tr("Назад"))
    }
}

/*
 * Keeps one spacer lambda as a shared top-level value for a lazy list.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Adds a 16 dp vertical gap.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(16.dp)) }

/*
 * Holds a badge's Cyrillic label, its icon and whether it is unlocked.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

private data class KidBadge(
    val labelCyrillic: String,
    val icon: ImageVector,
    val unlocked: Boolean,
)

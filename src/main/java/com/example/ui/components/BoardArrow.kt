/*
 * Immutable value pairing a start and end board square with a color that has a default.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import com.example.chess.Square

data class BoardArrow(val from: Square, val to: Square, val color: Color = Color(0xFFF59E0B))

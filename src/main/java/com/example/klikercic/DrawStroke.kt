package com.example.klikercic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** A single freehand stroke: its colour, width and the points it passes through. */
internal data class DrawStroke(
    val color: Color,
    val widthPx: Float,
    val points: List<Offset>
)

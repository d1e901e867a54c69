/*
 * Holds one piano key's note label, pitch in hertz, and its fill and shadow colors.
 */
package com.example.klikercic

import androidx.compose.ui.graphics.Color

private data class PianoKeySpec(val noteCyrillic: String, val frequencyHz: Double, val color: Color, val shadowColor: Color)

/*
 * Chooses a light or dark Material 3 color scheme and wraps content in MaterialTheme. That theme
 * also carries a fixed shape set and the typography value. Both schemes map palette constants, or
 * inline colors, onto the primary, secondary, tertiary, error, background, surface and outline
 * roles. Each role has an on-role color for content drawn on it. Any role left unset falls back to
 * the Material 3 library default for that mode.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * secondary and tertiary reuse the emerald and violet families, and surfaceVariant and
 * onErrorContainer use inline colors instead of named palette entries.
 */
private val LightColorScheme = lightColorScheme(
    primary = CobaltPrimary,
    onPrimary = Color.White,
    primaryContainer = CobaltContainer,
    onPrimaryContainer = OnCobaltContainer,
    secondary = EmeraldLearn,
    onSecondary = Color.White,
    secondaryContainer = EmeraldContainer,
    onSecondaryContainer = OnEmeraldContainer,
    tertiary = VioletQuiz,
    onTertiary = Color.White,
    tertiaryContainer = VioletContainer,
    onTertiaryContainer = OnVioletContainer,
    background = SkyBackground,
    onBackground = InkPrimary,
    surface = CardSurface,
    onSurface = InkPrimary,
    surfaceVariant = Color(0xFFEFF4FB),
    onSurfaceVariant = InkSecondary,
    error = WrongRed,
    onError = Color.White,
    errorContainer = WrongRedSoft,
    onErrorContainer = Color(0xFF991B1B),
    outline = SoftOutline,
)

/**
 * Most dark roles are inline colors. The dark scheme reuses only a few palette entries, and
 * onErrorContainer borrows the light error container tone.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DarkCobaltPrimary,
    onPrimary = Color(0xFF0A192F),
    primaryContainer = DarkCobaltContainer,
    onPrimaryContainer = Color(0xFFDBEAFE),
    secondary = Color(0xFF34D399),
    onSecondary = Color(0xFF064E3B),
    secondaryContainer = Color(0xFF065F46),
    onSecondaryContainer = Color(0xFFD1FAE5),
    tertiary = Color(0xFFA78BFA),
    onTertiary = Color(0xFF2E1065),
    tertiaryContainer = Color(0xFF4C1D95),
    onTertiaryContainer = Color(0xFFEDE9FE),
    background = DarkBackground,
    onBackground = DarkInk,
    surface = DarkSurface,
    onSurface = DarkInk,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkInkSecondary,
    error = Color(0xFFF87171),
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = WrongRedSoft,
    outline = DarkOutline,
)

/**
 * The medium corner radius of 18dp matches the radius that the subject chip builds for itself, so
 * changing it here does not change the chip.
 */
val ZnanjkoShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp),
)

/**
 * darkTheme defaults to the system setting read during composition, and a caller can pass a value
 * to force either scheme.
 */
@Composable
fun ZnanjkoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = ZnanjkoShapes,
        typography = Typography,
        content = content
    )
}

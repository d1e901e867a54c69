/*
 * Defines the app's fixed color palette as opaque ARGB constants, since each value starts with the
 * FF alpha byte. The theme's light and dark Material color schemes are built from them. Most
 * accent families come in four parts: a main tone, a darker tone, a pale container tone, and a
 * deep tone for content drawn on that container.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * In the light scheme, the main cobalt tone is the primary color, and the container and
 * on-container pair fill the primary container roles.
 */
val CobaltPrimary = Color(0xFF2563EB)
val CobaltDark = Color(0xFF1D4ED8)
val CobaltContainer = Color(0xFFDBEAFE)
val OnCobaltContainer = Color(0xFF1E3A8A)

val EmeraldLearn = Color(0xFF10B981)
val EmeraldLearnDark = Color(0xFF047857)
val EmeraldContainer = Color(0xFFD1FAE5)
val OnEmeraldContainer = Color(0xFF064E3B)

val VioletQuiz = Color(0xFF7C3AED)
val VioletQuizDark = Color(0xFF5B21B6)
val VioletContainer = Color(0xFFEDE9FE)
val OnVioletContainer = Color(0xFF4C1D95)

val AmberTrophy = Color(0xFFF59E0B)
val AmberTrophyDark = Color(0xFFB45309)
val AmberContainer = Color(0xFFFEF3C7)
val OnAmberContainer = Color(0xFF78350F)

val RoseBoost = Color(0xFFEC4899)
val RoseBoostDark = Color(0xFFBE185D)
val RoseContainer = Color(0xFFFCE7F3)
val OnRoseContainer = Color(0xFF831843)

val CoinGold = Color(0xFFFACC15)
val CoinGoldBorder = Color(0xFFCA8A04)
val CoinText = Color(0xFF713F12)

/**
 * The light scheme uses WrongRed and WrongRedSoft for its error and error container roles.
 */
val CorrectGreen = Color(0xFF16A34A)
val CorrectGreenSoft = Color(0xFFDCFCE7)
val WrongRed = Color(0xFFEF4444)
val WrongRedSoft = Color(0xFFFEE2E2)

/**
 * These neutrals supply the light scheme's background, surface, outline and both ink levels for
 * text.
 */
val SkyBackground = Color(0xFFF4F7FD)
val CardSurface = Color(0xFFFFFFFF)
val SoftOutline = Color(0xFFE2E8F0)
val InkPrimary = Color(0xFF0F172A)
val InkSecondary = Color(0xFF475569)

/**
 * This group feeds only the dark scheme and replaces the light neutrals and cobalt tones there.
 */
val DarkBackground = Color(0xFF0B1120)
val DarkSurface = Color(0xFF162033)
val DarkSurfaceVariant = Color(0xFF1E293B)
val DarkOutline = Color(0xFF334155)
val DarkInk = Color(0xFFF8FAFC)
val DarkInkSecondary = Color(0xFFCBD5E1)
val DarkCobaltPrimary = Color(0xFF60A5FA)
val DarkCobaltContainer = Color(0xFF1E3A8A)

/*
 * Builds the app's Material 3 type scale from two font families, each of which registers one font
 * resource under several weights. Rubik carries the display, headline, title and label styles at
 * SemiBold to ExtraBold weights, while Nunito carries the three body styles at Normal and Medium.
 * Typography styles not passed to the constructor, such as displayLarge, keep the Material library
 * defaults, so they use neither family.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every entry points at the same rubik resource and differs only in the declared weight. When a
 * TextStyle requests a FontWeight, Compose picks the entry with that weight, so ExtraBold must
 * stay listed for displaySmall to resolve exactly rather than to the nearest declared weight.
 */
val RubikFontFamily = FontFamily(
    Font(com.example.R.font.rubik, FontWeight.Normal),
    Font(com.example.R.font.rubik, FontWeight.Medium),
    Font(com.example.R.font.rubik, FontWeight.SemiBold),
    Font(com.example.R.font.rubik, FontWeight.Bold),
    Font(com.example.R.font.rubik, FontWeight.ExtraBold)
)

/**
 * Nunito stops at Bold and has no ExtraBold entry, so a style that asks Nunito for ExtraBold
 * resolves to the nearest declared weight instead.
 */
val NunitoFontFamily = FontFamily(
    Font(com.example.R.font.nunito, FontWeight.Normal),
    Font(com.example.R.font.nunito, FontWeight.Medium),
    Font(com.example.R.font.nunito, FontWeight.SemiBold),
    Font(com.example.R.font.nunito, FontWeight.Bold)
)

// Set of Material typography styles to start with
val Typography = Typography(
    displaySmall = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 32.sp,
        lineHeight = 38.sp,
        letterSpacing = (-0.5).sp
    ),
    headlineLarge = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        lineHeight = 32.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 28.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 19.sp,
        lineHeight = 25.sp
    ),
    titleLarge = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 24.sp
    ),
    titleMedium = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    titleSmall = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = NunitoFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 23.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = NunitoFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = NunitoFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp
    ),
    labelLarge = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        lineHeight = 20.sp
    ),
    labelMedium = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp
    ),
    labelSmall = TextStyle(
        fontFamily = RubikFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 11.sp,
        lineHeight = 14.sp
    )
)

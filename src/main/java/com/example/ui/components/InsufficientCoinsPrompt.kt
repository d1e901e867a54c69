/*
 * Groups three coin counts, a hint title string and a saved-match flag into one immutable value.
 */
package com.example.ui.components

data class InsufficientCoinsPrompt(
    val requiredCoins: Int,
    val currentCoins: Int,
    val missingCoins: Int,
    val hintTitleCyrillic: String,
    val hasSavedMatch: Boolean,
)

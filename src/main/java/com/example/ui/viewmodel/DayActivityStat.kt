/*
 * Pairs a Cyrillic day label with an activity count for that day.
 */
package com.example.ui.viewmodel

data class DayActivityStat(
    val dayLabelCyrillic: String,
    val count: Int,
)

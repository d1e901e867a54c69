/*
 * Holds parent-report figures (solved totals, the weekly count, the accuracy percent, per-subject
 * stats, weak-topic alerts and daily activity), each defaulting to zero or empty.
 */
package com.example.ui.viewmodel

data class ParentReportUiState(
    val totalSolvedAllTime: Int = 0,
    val solvedThisWeek: Int = 0,
    val overallAccuracyPercent: Int = 0,
    val subjectStats: List<SubjectReportStat> = emptyList(),
    val weakTopics: List<WeakTopicAlert> = emptyList(),
    val weeklyActivity: List<DayActivityStat> = emptyList()
)

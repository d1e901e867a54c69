/*
 * Orders subject stats by attempt count, highest first. Ties compare as 0 and keep their input
 * order.
 */
package com.example.ui.viewmodel

import java.util.Comparator

/** Subjects must be sorted by attempt count alone, highest first. */
class ParentReportAttemptsComparator : Comparator<SubjectReportStat> {
    /**
     * Passing second before first reverses the order, so 12 attempts sorts ahead of 5.
     */
    override fun compare(first: SubjectReportStat, second: SubjectReportStat): Int =
        compareValues(second.totalAttempts, first.totalAttempts)
}

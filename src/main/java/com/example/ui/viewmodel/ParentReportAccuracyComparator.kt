/*
 * Orders weak-topic alerts by ascending accuracy. Equal accuracies compare as 0, so a stable sort
 * keeps their input order.
 */
package com.example.ui.viewmodel

import java.util.Comparator

/** Weak topics must be sorted by accuracy alone, lowest first. */
class ParentReportAccuracyComparator : Comparator<WeakTopicAlert> {
    override fun compare(first: WeakTopicAlert, second: WeakTopicAlert): Int =
        compareValues(first.accuracyPercent, second.accuracyPercent)
}

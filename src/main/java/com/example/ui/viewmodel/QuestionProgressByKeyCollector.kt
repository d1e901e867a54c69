/*
 * Collector that turns each progress list into an insertion-ordered map by question key and
 * forwards it downstream.
 */
package com.example.ui.viewmodel

import com.example.data.local.LocalQuestionProgressEntity

import kotlinx.coroutines.flow.FlowCollector

import kotlin.ranges.coerceAtLeast

class QuestionProgressByKeyCollector(
    private val downstream: FlowCollector<Map<String, LocalQuestionProgressEntity>>,
) : FlowCollector<List<LocalQuestionProgressEntity>> {
    override suspend fun emit(value: List<LocalQuestionProgressEntity>) {
        // Capacity is at least 16, so 5 rows preallocate 16 and 40 rows preallocate 40.
        val map = LinkedHashMap<String, LocalQuestionProgressEntity>(value.size.coerceAtLeast(16))
        // On duplicate keys the later row wins, and the key keeps its first position.
        for (row in value) map[row.questionKey] = row
        // A new map is emitted per list, so an empty list still emits an empty map.
        downstream.emit(map)
    }
}

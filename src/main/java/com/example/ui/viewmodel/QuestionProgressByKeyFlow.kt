/*
 * Flow wrapper that re-keys progress lists. Each collect call subscribes to the source and passes
 * every emitted list through a keying collector to the caller.
 */
package com.example.ui.viewmodel

import com.example.data.local.LocalQuestionProgressEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns each emitted list of progress rows into a map keyed by question key. */
class QuestionProgressByKeyFlow(
    private val source: Flow<List<LocalQuestionProgressEntity>>,
) : Flow<Map<String, LocalQuestionProgressEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<String, LocalQuestionProgressEntity>>) {
        // No work happens before collect, and each call starts a separate collection of source.
        source.collect(QuestionProgressByKeyCollector(collector))
    }
}

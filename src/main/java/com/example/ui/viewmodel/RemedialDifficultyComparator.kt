/*
 * Ranks quiz questions by absolute distance from diffLevel, and it ignores which side of the
 * target they fall on.
 */
package com.example.ui.viewmodel

import com.example.data.local.QuizQuestionEntity

import java.util.Comparator

import kotlin.math.abs

/**
 * Orders questions by how close their difficulty is to the target level,
 * closest first.
 */
class RemedialDifficultyComparator(
    private val diffLevel: Int,
) : Comparator<QuizQuestionEntity> {
    /**
     * With a target of 3, difficulties 4 and 2 both have distance 1 and tie, and both rank ahead
     * of difficulty 1, which has distance 2.
     */
    override fun compare(first: QuizQuestionEntity, second: QuizQuestionEntity): Int =
        compareValues(abs(first.difficulty - diffLevel), abs(second.difficulty - diffLevel))
}

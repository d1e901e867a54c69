/*
 * Holds a topic's remedial plan: its current grade, target grade and step list.
 */
package com.example.ui.viewmodel

import com.example.data.local.LessonTopicEntity

data class RemedialPlanState(
    val topic: LessonTopicEntity,
    val currentGrade: Int,
    val targetGrade: Int,
    val steps: List<RemedialStep>
)

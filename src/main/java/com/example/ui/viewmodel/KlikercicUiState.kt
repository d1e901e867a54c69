/*
 * Holds one immutable snapshot of the screen's state as a data class, so a change means building a
 * new instance (for example with copy) rather than mutating fields.
 */
package com.example.ui.viewmodel

import com.example.klikercic.KlikercicAgeGroup
import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicTab
import com.example.klikercic.KlikercicTask
import com.example.klikercic.StickerItem

/**
 * A fresh instance starts with 10 marbles, two collected stickers and "all" as the task type key.
 * Both index fields start at 0 while the ordered lists start empty, so index 0 points at no
 * element until those lists are filled.
 */
data class KlikercicUiState(
    val selectedAgeGroup: KlikercicAgeGroup = KlikercicAgeGroup.YOUNG_3_4,
    val selectedTab: KlikercicTab = KlikercicTab.STORIES,
    val marbles: Int = 10,
    val collectedStickerIds: Set<String> = setOf("zoo_lion", "space_rocket"),
    val unlockedDressUpIds: Set<String> = emptySet(),
    val equippedDressUpIds: Set<String> = emptySet(),
    val lastOpenedStickers: List<StickerItem> = emptyList(),
    val lessons: List<KlikercicStoryLesson> = emptyList(),
    val tasks: List<KlikercicTask> = emptyList(),
    val orderedLessons: List<KlikercicStoryLesson> = emptyList(),
    val currentLessonIndex: Int = 0,
    val selectedTaskTypeKey: String = "all",
    val orderedTasks: List<KlikercicTask> = emptyList(),
    val currentTaskIndex: Int = 0,
    val isLoadingFromSupabase: Boolean = false,
    val hasLoadedFromSupabase: Boolean = false,
    val supabaseError: String? = null,
    val activeStorybookLesson: KlikercicStoryLesson? = null,
    val activeStorybookSceneIndex: Int = 0
)

/*
 * Fetches the Klikerčić lessons and tasks through the repository, narrows them to the selected age
 * group and task type, and orders each list using the seen-count map. _klikercicState holds the
 * full fetched lists, the filtered and ordered lists, and the loading flags that decide whether a
 * call fetches at all. After the ordered lists are published, audio URLs are gathered for
 * background prefetch. If the Klikerčić hub is active, the first item of the selected tab is then
 * marked opened.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlatformHub
import com.example.data.repository.ZnanjkoRepository
import com.example.klikercic.KlikercicTab
import com.example.util.ContentRotationKeys
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: ZnanjkoRepository

    /**
     * Read after a successful fetch to decide whether the first shown item is marked opened.
     */
    private val _activeHub = MutableStateFlow(PlatformHub.ZNANJKO)
    /**
     * Every change writes a new copy of the state into this flow rather than mutating it.
     */
    private val _klikercicState = MutableStateFlow(KlikercicUiState())

    // --- KLIKERČIĆ ACTIONS & LOGIC ---

    fun loadKlikercicFromSupabase(forceRefresh: Boolean = false) {
        val currentState = _klikercicState.value
        // Calls made while a load is flagged as running are ignored, forced ones included.
        if (currentState.isLoadingFromSupabase) return
        // A non-forced call is skipped only after an earlier successful load left at least one
        // shown list non-empty, so a load that produced no lessons and no tasks is fetched again
        // next time.
        if (!forceRefresh && currentState.hasLoadedFromSupabase && 
            (currentState.lessons.isNotEmpty() || currentState.tasks.isNotEmpty())) {
            return
        }

        viewModelScope.launch {
            _klikercicState.value = _klikercicState.value.copy(
                isLoadingFromSupabase = true,
                loadNoticeMessage = null
            )
            val result = repository.fetchKlikercicSupabaseContent()
            result.onSuccess { (lessons, tasks) ->
                val seenCountMap = repository.getSeenCountMapOnce()
                // The state is read after the fetch returns, so the age and task-type filters
                // chosen meanwhile are the ones applied.
                val state = _klikercicState.value
                val selectedAge = state.selectedAgeGroup
                val selectedTaskType = state.selectedTaskTypeKey
                val isKlikercicActive = _activeHub.value == PlatformHub.KLIKERCIC
                
                // Recalculate orderings based on newly fetched data
                val filteredLessonsForAge = lessons.filter { it.ageGroup == selectedAge }
                val storiesOrdered = orderUnseenFirstRandom(
                    items = filteredLessonsForAge,
                    key = { lesson -> ContentRotationKeys.klikercicStory(lesson.id) },
                    seenCountMap = seenCountMap,
                    lastOpenedKey = getLastOpenedKey("klikercic_story_${selectedAge.id}")
                )

                val filteredTasksForAge = tasks.filter { it.ageGroup == selectedAge }
                // With "all", every task of the age stays; a type key that matches no task falls
                // back to all tasks of that age rather than an empty list.
                val filteredTasksForAgeAndType = if (selectedTaskType == "all") {
                    filteredTasksForAge
                } else {
                    filteredTasksForAge.filter { it.type.key == selectedTaskType }.ifEmpty { filteredTasksForAge }
                }
                val tasksOrdered = orderUnseenFirstRandom(
                    items = filteredTasksForAgeAndType,
                    key = { task -> ContentRotationKeys.klikercicTask(task.id) },
                    seenCountMap = seenCountMap,
                    lastOpenedKey = getLastOpenedKey("klikercic_task_${selectedAge.id}_${selectedTaskType}")
                )

                // The unfiltered lists are kept beside the ordered ones, and both indexes return
                // to 0 so they point at the first ordered item.
                _klikercicState.value = state.copy(
                    allLessons = lessons,
                    allTasks = tasks,
                    lessons = storiesOrdered,
                    tasks = tasksOrdered,
                    // Current content index is reset once base source data is refreshed from Supabase
                    currentStoryIndex = 0,
                    currentTaskIndex = 0,
                    isLoadingFromSupabase = false,
                    hasLoadedFromSupabase = true,
                    loadNoticeMessage = null
                )

                // URLs come from the full fetched lists rather than the filtered ones, and
                // forceRefresh is passed on to the prefetch.
                val audioUrls = collectKlikercicAudioUrls(lessons, tasks)
                prefetchAudioUrlsInBackground(audioUrls, forceRefresh)

                // Only the tab selected at read time has its first item marked; any other tab
                // marks nothing.
                if (isKlikercicActive) {
                    when (state.selectedTab) {
                        KlikercicTab.STORIES -> {
                            storiesOrdered.firstOrNull()?.let { lesson ->
                                markItemOpenedSuspend(
                                    key = ContentRotationKeys.klikercicStory(lesson.id),
                                    type = "klikercic_story_${selectedAge.id}"
                                )
                            }
                        }
                        KlikercicTab.TASKS -> {
                            tasksOrdered.firstOrNull()?.let { task ->
                                markItemOpenedSuspend(
                                    key = ContentRotationKeys.klikercicTask(task.id),
                                    type = "klikercic_task_${selectedAge.id}_${selectedTaskType}"
                                )
                            }
                        }
                        else -> Unit
                    }
                }
            }.onFailure { e ->
                _klikercicState.value = _klikercicState.value.copy(
                    isLoadingFromSupabase = false,
                    loadNoticeMessage = e.localizedMessage ?: "Није успело учитавање Кликерчић података из базе."
                )
            }
        }
    }
}

package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.klikercic.KlikercicAgeGroup
import com.example.klikercic.KlikercicTab
import com.example.util.ContentRotationKeys
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.launch

// Excerpt: this file shows part of ZnanjkoViewModel. It holds the Klikercic tab rotation,
// task and story selection, task-solved recording and background music settings.
// Members used here and declared in other parts:
//   private fun getLastOpenedKey(category: String): String
//   fun markItemOpened(contentKey: String, category: String, ...)
//   suspend fun markItemOpenedSuspend(contentKey: String, category: String, ...)
//   fun speakVoice(audioUrl: String, fallbackText: String)
class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application is cast to ZnanjkoApp for both the repository and the music manager. Any
     * other Application subclass would make construction throw.
     */
    private val repository = (application as ZnanjkoApp).repository
    /**
     * The shared "prefs" file stores bgm_enabled and bgm_volume. They are read once to seed the
     * audio state and rewritten by the music setters below.
     */
    private val prefs = application.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    private val backgroundMusicManager = (application as ZnanjkoApp).backgroundMusicManager
    /**
     * When nothing has been saved yet, music starts enabled at full volume 1.0.
     */
    private val _audioSettings = kotlinx.coroutines.flow.MutableStateFlow(
        AudioSettingsUiState(
            musicEnabled = prefs.getBoolean("bgm_enabled", true),
            musicVolume = prefs.getFloat("bgm_volume", 1.0f)
        )
    )

    /**
     * This is the single holder of Klikercic screen state. Every method reads its value and
     * replaces it with a modified copy, never mutating it in place.
     */
    private val _klikercicState = kotlinx.coroutines.flow.MutableStateFlow(KlikercicUiState())

    /** Preraspodijeli priče i zadatke odabrane dobne grupe, neviđeni prvi. */
    private fun rotateKlikercicActiveTab(
        ageGroup: KlikercicAgeGroup,
        tab: KlikercicTab,
        typeKey: String,
        markOpened: Boolean
    ) {
        // The work runs in a coroutine because loading the seen counts suspends. The new lists and
        // indexes are published together after both orderings are done.
        viewModelScope.launch {
            val seenMap = repository.getSeenCountMapOnce()
            val current = _klikercicState.value

            val orderedStories = orderUnseenFirstRandom(
                items = current.lessons.filter { it.ageGroup == ageGroup },
                contentKey = { ContentRotationKeys.klikercicStory(it.id) },
                seenCountMap = seenMap,
                avoidContentKey = getLastOpenedKey("klikercic_story_${ageGroup.id}")
            )
            val baseTasks = current.tasks.filter { it.ageGroup == ageGroup }
            // "all" keeps every task of the age group. A type with no tasks in this group falls
            // back to the whole group instead of leaving an empty list. For example, a group with
            // 6 tasks, none of type "x", yields all 6.
            val typedTasks = if (typeKey == "all") baseTasks else {
                baseTasks.filter { it.type.key == typeKey }.ifEmpty { baseTasks }
            }
            val orderedTasks = orderUnseenFirstRandom(
                items = typedTasks,
                contentKey = { ContentRotationKeys.klikercicTask(it.id) },
                seenCountMap = seenMap,
                avoidContentKey = getLastOpenedKey("klikercic_task_${ageGroup.id}_$typeKey")
            )

            // Both indexes reset to 0 so they point at the head of the freshly ordered lists.
            _klikercicState.value = current.copy(
                selectedAgeGroup = ageGroup,
                activeTab = tab,
                orderedLessons = orderedStories,
                currentStoryIndex = 0,
                selectedTaskTypeKey = typeKey,
                orderedTasks = orderedTasks,
                currentTaskIndex = 0,
            )

            // Only the first entry of the active tab is marked opened. The other tab is reordered
            // silently, and tabs other than STORIES and TASKS mark nothing.
            if (markOpened) {
                when (tab) {
                    KlikercicTab.STORIES -> orderedStories.firstOrNull()?.let {
                        markItemOpenedSuspend(
                            contentKey = ContentRotationKeys.klikercicStory(it.id),
                            category = "klikercic_story_${ageGroup.id}"
                        )
                    }
                    KlikercicTab.TASKS -> orderedTasks.firstOrNull()?.let {
                        markItemOpenedSuspend(
                            contentKey = ContentRotationKeys.klikercicTask(it.id),
                            category = "klikercic_task_${ageGroup.id}_$typeKey"
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    fun selectKlikercicStoryIndex(index: Int) {
        val st = _klikercicState.value
        // If no rotation has run yet, the age group's lessons are used in stored order. That list
        // is saved as orderedLessons, so later indexes refer to the same list.
        val ordered = st.orderedLessons.ifEmpty {
            st.lessons.filter { it.ageGroup == st.selectedAgeGroup }
        }
        // An index outside the list, such as 3 with three stories, changes nothing and marks
        // nothing.
        if (index !in ordered.indices) return
        val story = ordered[index]
        _klikercicState.value = st.copy(orderedLessons = ordered, currentStoryIndex = index)
        markItemOpened(
            contentKey = ContentRotationKeys.klikercicStory(story.id),
            category = "klikercic_story_${st.selectedAgeGroup.id}"
        )
    }

    fun selectKlikercicTaskType(typeKey: String) {
        val st = _klikercicState.value
        // The type key is stored at once so the state shows it before the asynchronous rotation
        // finishes.
        _klikercicState.value = st.copy(selectedTaskTypeKey = typeKey)
        rotateKlikercicActiveTab(
            ageGroup = st.selectedAgeGroup,
            tab = KlikercicTab.TASKS,
            typeKey = typeKey,
            markOpened = true
        )
    }

    /** Sljedeći zadatak; na kraju liste novi shuffle. */
    fun nextKlikercicTask() {
        val st = _klikercicState.value
        val tasks = st.orderedTasks
        if (tasks.isEmpty()) return
        val nextIndex = st.currentTaskIndex + 1
        // While a next task exists, the step is synchronous. With 5 tasks at index 4, nextIndex 5
        // falls through to a reshuffle.
        if (nextIndex < tasks.size) {
            _klikercicState.value = st.copy(currentTaskIndex = nextIndex)
            val task = tasks[nextIndex]
            markItemOpened(
                contentKey = ContentRotationKeys.klikercicTask(task.id),
                category = "klikercic_task_${st.selectedAgeGroup.id}_${st.selectedTaskTypeKey}"
            )
            // This plays the task's audio, with the Cyrillic prompt given as the fallback text.
            speakVoice(task.audioUrl, task.promptCyrillic)
            return
        }
        // The age group, type and task list come from the snapshot taken before launching.
        viewModelScope.launch {
            val seenMap = repository.getSeenCountMapOnce()
            val ageGroup = st.selectedAgeGroup
            val typeKey = st.selectedTaskTypeKey
            val baseTasks = st.tasks.filter { it.ageGroup == ageGroup }
            val typedTasks = if (typeKey == "all") baseTasks else {
                baseTasks.filter { it.type.key == typeKey }.ifEmpty { baseTasks }
            }
            val newOrdered = orderUnseenFirstRandom(
                items = typedTasks,
                contentKey = { ContentRotationKeys.klikercicTask(it.id) },
                seenCountMap = seenMap,
                avoidContentKey = getLastOpenedKey("klikercic_task_${ageGroup.id}_$typeKey")
            )
            // The current value is re-read, so fields changed while the seen map loaded are kept.
            _klikercicState.value = _klikercicState.value.copy(orderedTasks = newOrdered, currentTaskIndex = 0)
            newOrdered.firstOrNull()?.let { first ->
                markItemOpenedSuspend(
                    contentKey = ContentRotationKeys.klikercicTask(first.id),
                    category = "klikercic_task_${ageGroup.id}_$typeKey"
                )
                speakVoice(first.audioUrl, first.promptCyrillic)
            }
        }
    }

    fun recordKlikercicTaskSolved(taskId: String) {
        viewModelScope.launch {
            // Every call is recorded as a correct solution, since isCorrect is fixed to true.
            repository.recordKlikercicTaskSolved(taskId, isCorrect = true)
        }
    }

    fun toggleBackgroundMusic() {
        // This flips the setting currently held in state, not the stored preference.
        setBackgroundMusicEnabled(!_audioSettings.value.musicEnabled)
    }

    fun setBackgroundMusicEnabled(enabled: Boolean) {
        // The write goes through apply, which is asynchronous. The player and UI state are updated
        // right after without waiting for it.
        prefs.edit().putBoolean("bgm_enabled", enabled).apply()
        backgroundMusicManager.setEnabled(enabled)
        _audioSettings.value = _audioSettings.value.copy(musicEnabled = enabled)
    }

    fun setBackgroundMusicVolume(volume: Float) {
        // Clamping, such as 1.3 to 1.0 or -0.2 to 0.0, keeps the stored, playing and displayed
        // volumes equal.
        val clamped = volume.coerceIn(0f, 1f)
        prefs.edit().putFloat("bgm_volume", clamped).apply()
        backgroundMusicManager.setBaseVolume(clamped)
        _audioSettings.value = _audioSettings.value.copy(musicVolume = clamped)
    }

}

/*
 * This click handler reports the task type's key as selected, then plays the bell chime.
 */
package com.example.klikercic

class TaskTypeClickAction(
    private val onSelectTaskType: (String) -> Unit,
    private val tType: KlikercicTaskType,
    private val onPlayBellChime: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelectTaskType(tType.key)
        onPlayBellChime()
    }
}

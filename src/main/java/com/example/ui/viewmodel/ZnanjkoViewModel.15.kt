/*
 * Holds the state for an association puzzle and builds a parent report inside one view model.
 * Buying a hint spends coins through the repository in a coroutine. If the spend fails, it
 * publishes a prompt describing the shortfall; if it succeeds, it adds one revealed letter for the
 * chosen target to the puzzle state flow. The grade flow sets the hint price. The report builder
 * turns quiz attempts into totals, per-subject counts, topics below half success and a
 * Monday-first count of the last seven days.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.asocijacije.AsocijacijaPricing
import com.example.data.local.QuizAttemptEntity
import com.example.data.repository.ZnanjkoRepository
import com.example.ui.components.InsufficientCoinsPrompt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Calendar

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {
    private val _insufficientCoinsPrompt = MutableStateFlow<InsufficientCoinsPrompt?>(null)
    private val _asocijacijeState = MutableStateFlow(AsocijacijeUiState())
    private val _studentGrade = MutableStateFlow(4)
    private val repository = ZnanjkoRepository(application)
    /**
     * Returns without spending once the final solution is solved. The price comes from the grade
     * read before launching, so a later grade change does not alter this charge.
     */
    fun purchaseAsocijacijaFirstLetterHint(target: AsocijacijaGuessTarget) {
        val state = _asocijacijeState.value
        if (state.isFinalSolved) return

        val grade = _studentGrade.value
        val costPerHint = AsocijacijaPricing.firstLetterHintCost(grade)

        viewModelScope.launch {
            val spent = repository.spendCoins(costPerHint)
            if (!spent) {
                // Not enough coins -> Show insufficient coins prompt with correct target
                val coins = profile.value?.coins ?: 0
                // Keeps the shortfall positive even when the balance read here already covers the
                // price: a price of 5 and a balance of 8 gives 1, not -3.
                val missingCoins = (costPerHint - coins).coerceAtLeast(1)
                val targetTitle = when (target) {
                    is AsocijacijaGuessTarget.Column -> {
                        // getOrNull gives null for an out-of-range index, so the label is left
                        // empty instead of throwing.
                        val column = state.currentPuzzle.columns.getOrNull(target.columnIndex)
                        "Отвори прво слово (Колона ${column?.labelCyrillic ?: ""})"
                    }
                    AsocijacijaGuessTarget.FinalSolution -> "Отвори прво слово (Коначно решење)"
                }
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    priceCoins = costPerHint,
                    coinBalance = coins,
                    missingCoins = missingCoins,
                    targetTitle = targetTitle,
                    false
                )
                return@launch
            }

            // Purchased successfully. Update state:
            val _state = _asocijacijeState.value
            // State is read again after the suspending spend so that changes made in the meantime
            // are not overwritten. A target with no entry counts from 0, so its first purchase
            // stores 1.
            val currentRevealed = _state.revealedLettersByTarget[target] ?: 0
            val nextRevealed = currentRevealed + 1
            val newMap = _state.revealedLettersByTarget + (target to nextRevealed)

            // Buying for FinalSolution also unlocks the final hint text, and once that flag is
            // true it stays true.
            _asocijacijeState.value = _state.copy(
                message = "💡 Помоћ откључана! Погледај откривена слова испод.",
                messageIsError = false,
                revealedLettersByTarget = newMap,
                finalHintTextUnlocked = _state.finalHintTextUnlocked || target == AsocijacijaGuessTarget.FinalSolution,
                hintsExpanded = true
            )
        }
    }
    /**
     * An empty list returns early with a zeroed week, which also keeps the rates below from
     * dividing by zero.
     */
    private fun buildParentReport(attempts: List<QuizAttemptEntity>): ParentReportUiState {
        if (attempts.isEmpty()) return ParentReportUiState(
            last7DaysStats = emptyWeekStats()
        )

        val totalAttempts = attempts.size
        val totalCorrect = attempts.count { it.isCorrect }
        // Percentages are truncated: 2 correct of 3 gives 66.
        val totalSuccessRate = (totalCorrect * 100f / totalAttempts).toInt()

        // Last 7 days
        val sevenDaysAgoTimestamp = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
        // The window is a rolling 7×24 hours before now, not seven calendar days.
        val last7DaysAttempts = attempts.filter { it.timestamp >= sevenDaysAgoTimestamp }

        // Subject Stats
        val subjectGroups = attempts.groupBy { it.subject }
        val subjectStats = subjectGroups.map { (subj, items) ->
            SubjectReportStat(
                subject = subj,
                totalAttempts = items.size,
                correctAttempts = items.count { it.isCorrect }
            )
        }.sortedByDescending { it.totalAttempts }

        // Weak Topics (success rate < 50%)
        val topicGroups = attempts.groupBy { it.topicId }
        // A topic is flagged when its truncated rate is under 50, so 1 of 3 (33) is flagged and 1
        // of 2 (50) is not. Title, grade and subject are taken from the group's first attempt, and
        // the list is sorted weakest first.
        val weakTopics = topicGroups.mapNotNull { (topicId, items) ->
            val sample = items.first()
            val correct = items.count { it.isCorrect }
            val successRate = (correct * 100f / items.size).toInt()
            if (successRate < 50) {
                WeakTopicAlert(
                    topicId = topicId,
                    topicTitle = sample.topicTitle,
                    grade = sample.grade,
                    subject = sample.subject,
                    successRatePercent = successRate,
                    totalAttempts = items.size
                )
            } else null
        }.sortedBy { it.successRatePercent }

        // 7-Day Activity stats
        val calendar = Calendar.getInstance()
        val dayCounts = IntArray(7) { 0 }
        last7DaysAttempts.forEach { attempt ->
            calendar.timeInMillis = attempt.timestamp
            var dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) // SUNDAY = 1, ..., SATURDAY = 7
            // For example, Monday 2 becomes 0, Saturday 7 becomes 5 and Sunday 1 becomes 6.
            // Because the window is rolling, attempts from today and from the same weekday a week
            // ago both land in one bucket.
            dayOfWeek = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - 2 // Monday = 0, ..., Sunday = 6
            if (dayOfWeek in 0..6) {
                dayCounts[dayOfWeek]++
            }
        }
        // This order must match the indices 0 to 6 produced by the mapping above.
        val dayNames = listOf("Пон", "Уто", "Сре", "Чет", "Пет", "Суб", "Нед")
        val activityStats = dayNames.mapIndexed { index, name ->
            DayActivityStat(name, dayCounts[index])
        }

        return ParentReportUiState(
            totalAttempts = totalAttempts,
            last7DaysAttempts = last7DaysAttempts.size,
            totalSuccessRatePercent = totalSuccessRate,
            subjectStats = subjectStats,
            weakTopics = weakTopics,
            last7DaysStats = activityStats
        )
    }

    /**
     * Uses the same labels and order as the report, all set to zero, so an empty report still
     * shows a full week.
     */
    private fun emptyWeekStats(): List<DayActivityStat> {
        val dayNames = listOf("Пон", "Уто", "Сре", "Чет", "Пет", "Суб", "Нед")
        return dayNames.map { DayActivityStat(it, 0) }
    }
}

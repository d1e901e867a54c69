/*
 * Drives the Moj Broj arithmetic game and the opening of an Asocijacije set. Each token edit goes
 * through updateMojBrojTokens, which re-evaluates the whole expression with MojBrojEngine and
 * stores either the running value or a Cyrillic error in _mojBrojState. Hint purchases and
 * submission run in viewModelScope coroutines and charge or reward coins through the repository.
 * Once isSubmitted is true, every Moj Broj entry point returns early. openAsocijacije fetches
 * puzzles for a grade, orders them unseen-first, publishes them, and then records the first one as
 * opened.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ZnanjkoRepository
import com.example.mojbroj.MojBrojEngine
import com.example.mojbroj.MojBrojEvalResult
import com.example.mojbroj.MojBrojHintPricing
import com.example.mojbroj.MojBrojHintTier
import com.example.mojbroj.MojBrojToken
import com.example.ui.components.InsufficientCoinsPrompt
import com.example.util.AudioNarrator
import com.example.util.ContentRotationKeys
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Part 12 of 14 of the ZnanjkoViewModel class. This part handles the
// Moj Broj token input, hint purchases, expression submission and opening an Asocijacije set.
// Members used here that are declared in other parts:
//   val profile: StateFlow<UserProfileEntity?>
//   private fun getLastOpenedKey(category: String): String
//   suspend fun markItemOpenedSuspend(key: String, category: String, id: Long? = null)
class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ZnanjkoRepository(application)
    private val audioNarrator = AudioNarrator(application)

    /**
     * Student grade, starting at 3; it sets hint prices and is the default grade for
     * openAsocijacije.
     */
    private val _studentGrade = MutableStateFlow(3)

    /**
     * Null means no prompt is showing; purchaseMojBrojHint sets it when spending coins fails.
     */
    private val _insufficientCoinsPrompt = MutableStateFlow<InsufficientCoinsPrompt?>(null)

    /**
     * Holds the whole Moj Broj screen state; every change replaces it with a copy, so fields that
     * are not named in a copy are kept.
     */
    private val _mojBrojState = MutableStateFlow(MojBrojUiState())

    private val _asocijacijeState = MutableStateFlow(AsocijacijeUiState())

    /**
     * Rejects operator taps that would break the token grammar instead of reporting an error. An
     * opening bracket cannot follow a number tile or ")", so tapping "(" after [3] does nothing.
     */
    fun tapMojBrojOperator(symbol: String) {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        val lastToken = current.tokens.lastOrNull()
        when (symbol) {
            "(" -> {
                if (lastToken is MojBrojToken.NumberTile || (lastToken is MojBrojToken.Operator && lastToken.symbol == ")")) {
                    return
                }
                updateMojBrojTokens(current.tokens + MojBrojToken.Operator("("))
            }
            ")" -> {
                // A closing bracket is accepted only while more "(" than ")" are present and the
                // last token is not an operator other than ")". For example, "( 3" has 1 open and
                // 0 closed and ends in a number, so ")" is appended; "( )" is refused.
                val openParensBalance = current.tokens.count { it is MojBrojToken.Operator && it.symbol == "(" }
                val closeParensBalance = current.tokens.count { it is MojBrojToken.Operator && it.symbol == ")" }
                if (openParensBalance <= closeParensBalance || lastToken == null || (lastToken is MojBrojToken.Operator && lastToken.symbol != ")")) {
                    return
                }
                updateMojBrojTokens(current.tokens + MojBrojToken.Operator(")"))
            }
            "+", "-", "*", "/" -> {
                // A binary operator needs an operand before it. An operator that directly follows
                // another binary operator replaces it, so "3 +" then "*" gives "3 *". After "(" or
                // on an empty list the tap is ignored.
                if (lastToken == null || (lastToken is MojBrojToken.Operator && lastToken.symbol != ")")) {
                    if (lastToken is MojBrojToken.Operator && lastToken.symbol in listOf("+", "-", "*", "/")) {
                        updateMojBrojTokens(current.tokens.dropLast(1) + MojBrojToken.Operator(symbol))
                    }
                    return
                }
                updateMojBrojTokens(current.tokens + MojBrojToken.Operator(symbol))
            }
        }
    }

    /**
     * Removes only the last token, then re-evaluates what remains.
     */
    fun backspaceMojBroj() {
        val current = _mojBrojState.value
        if (current.isSubmitted || current.tokens.isEmpty()) return
        updateMojBrojTokens(current.tokens.dropLast(1))
    }

    fun clearMojBrojExpression() {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        updateMojBrojTokens(emptyList())
    }

    /**
     * An empty list skips the engine and clears the value and error. Any other list is evaluated
     * in full on each edit, and only tokens, evaluatedValue and errorMessage change.
     */
    private fun updateMojBrojTokens(newTokens: List<MojBrojToken>) {
        if (newTokens.isEmpty()) {
            _mojBrojState.value = _mojBrojState.value.copy(
                tokens = emptyList(),
                evaluatedValue = null,
                errorMessage = null
            )
            return
        }
        val evalResult = MojBrojEngine.evaluateTokens(newTokens)
        when (evalResult) {
            is MojBrojEvalResult.Valid -> {
                _mojBrojState.value = _mojBrojState.value.copy(
                    tokens = newTokens,
                    evaluatedValue = evalResult.value,
                    errorMessage = null
                )
            }
            is MojBrojEvalResult.Invalid -> {
                // When the current expression is invalid, show the engine's error message in Cyrillic
                _mojBrojState.value = _mojBrojState.value.copy(
                    tokens = newTokens,
                    evaluatedValue = null,
                    errorMessage = evalResult.messageCyrillic
                )
            }
        }
    }

    fun purchaseMojBrojHint(tier: MojBrojHintTier) {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        // Returns early for a tier that is already unlocked, so it is never charged twice. After a
        // full-solution purchase, the first-step tier counts as unlocked too.
        if (tier == MojBrojHintTier.FIRST_STEP && current.firstStepHintUnlocked) return
        if (tier == MojBrojHintTier.FULL_SOLUTION && current.fullSolutionUnlocked) return

        val grade = _studentGrade.value
        // The cost is fixed from the grade before the coroutine starts.
        val costToSpend = when (tier) {
            MojBrojHintTier.FIRST_STEP -> MojBrojHintPricing.firstStepCost(grade)
            MojBrojHintTier.FULL_SOLUTION -> MojBrojHintPricing.fullSolutionCost(grade)
        }

        viewModelScope.launch {
            // The state is re-read after spendCoins returns, so token edits made while it ran are
            // kept.
            val success = repository.spendCoins(costToSpend)
            if (success) {
                when (tier) {
                    MojBrojHintTier.FIRST_STEP -> {
                        _mojBrojState.value = _mojBrojState.value.copy(firstStepHintUnlocked = true)
                    }
                    MojBrojHintTier.FULL_SOLUTION -> {
                        // Full solution includes first step unlocked as well
                        _mojBrojState.value = _mojBrojState.value.copy(
                            firstStepHintUnlocked = true,
                            fullSolutionUnlocked = true
                        )
                    }
                }
            } else {
                // A missing profile counts as 0 coins. With cost 30 and 12 coins the deficit is
                // 18. If the profile already shows enough coins while the spend failed, the
                // deficit is raised to 1.
                val currentCoins = profile.value?.coins ?: 0
                val deficit = (costToSpend - currentCoins).coerceAtLeast(1)
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    itemCost = costToSpend,
                    userCoins = currentCoins,
                    deficit = deficit,
                    itemNameCyrillic = if (tier == MojBrojHintTier.FIRST_STEP) "Први корак (Мој Број)" else "Цело решење (Мој Број)",
                    false
                )
            }
        }
    }

    fun submitMojBrojExpression() {
        val current = _mojBrojState.value
        if (current.isSubmitted) return
        // Evaluates the current tokens again instead of trusting evaluatedValue. Any non-Valid
        // result only shows its message; isSubmitted stays false, so the player can keep editing.
        val evalResult = MojBrojEngine.evaluateTokens(current.tokens)
        if (evalResult !is MojBrojEvalResult.Valid) {
            _mojBrojState.value = current.copy(
                errorMessage = (evalResult as MojBrojEvalResult.Invalid).messageCyrillic
            )
            return
        }
        val distance = MojBrojEngine.distanceFromTarget(evalResult.value, current.currentChallenge.targetNumber)
        // Either tier counts as hint use. The repository receives this flag and returns the coins
        // and XP awarded.
        val usedAnyHint = current.firstStepHintUnlocked || current.fullSolutionUnlocked

        viewModelScope.launch {
            val (coins, xp) = repository.recordMojBrojResult(
                challenge = current.currentChallenge,
                distance = distance,
                usedHint = usedAnyHint
            )
            // The unseen counter drops only for challenges marked isFromSupabase and never goes
            // below 0.
            val newUnseenSupaCount = if (current.currentChallenge.isFromSupabase) {
                (current.unseenSupabaseCount - 1).coerceAtLeast(0)
            } else {
                current.unseenSupabaseCount
            }
            
            // The streak grows while results land within 5 of the target
            val updatedStreak = if (distance <= 5) {
                // The streak is based on the snapshot taken before the coroutine: a streak of 2
                // with distance 3 becomes 3, while distance 6 resets it to 0.
                current.streakCount + 1
            } else {
                0
            }

            // Celebration for a result within 5 of the target
            if (distance <= 5) {
                audioNarrator.playSuccessFanfare()
            }

            // Setting isSubmitted here locks editing, hints and resubmission for this challenge.
            _mojBrojState.value = _mojBrojState.value.copy(
                isSubmitted = true,
                lastValue = evalResult.value,
                lastDistance = distance,
                coinsEarned = coins,
                xpEarned = xp,
                unseenSupabaseCount = newUnseenSupaCount,
                streakCount = updatedStreak
            )
        }
    }

    /**
     * isLoading is raised before the fetch and cleared only in the fresh state built below.
     */
    fun openAsocijacije(grade: Int = _studentGrade.value) {
        viewModelScope.launch {
            _asocijacijeState.value = _asocijacijeState.value.copy(isLoading = true)
            val rawPuzzles = repository.fetchAsocijacije(grade)
            // Order the puzzles unseen-first, taking the seen counts and the
            // last opened puzzle of this grade's category into account.
            val seenMap = repository.getSeenCountMapOnce()
            // The category key is per grade; grade 3 gives "asoc_3". It is used both to look up
            // the last opened puzzle and to mark the newly opened one.
            val categoryKey = "asoc_$grade"
            val puzzles = orderUnseenFirstRandom(
                items = rawPuzzles,
                keyOf = { ContentRotationKeys.asocijacija(it.id) },
                seenMap = seenMap,
                lastOpenedKey = getLastOpenedKey(categoryKey)
            )

            // A puzzle counts as unseen when its key has no entry in seenMap or an entry of 0.
            val unseenCount = puzzles.count {
                (seenMap[ContentRotationKeys.asocijacija(it.id)] ?: 0) == 0
            }

            // Builds a new state instead of copying, which resets the index to 0 and every other
            // field to its default.
            _asocijacijeState.value = AsocijacijeUiState(
                isLoading = false,
                puzzles = puzzles,
                currentPuzzleIndex = 0,
                unseenPuzzlesCount = unseenCount
            )

            // Record the first puzzle as opened.
            puzzles.firstOrNull()?.let { first ->
                markItemOpenedSuspend(ContentRotationKeys.asocijacija(first.id), categoryKey)
            }
        }
    }

}

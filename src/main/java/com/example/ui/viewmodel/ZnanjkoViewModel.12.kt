/*
 * Lets the user buy chess hints with coins, sends them to the quiz when coins run short, and loads
 * and advances Moj Broj number challenges. A hint purchase spends coins through the repository. If
 * the spend is refused, any chess game past the opening position is saved and an
 * InsufficientCoinsPrompt is published, which prepareJumpToTasksForCoins or
 * dismissInsufficientCoinsPrompt later clears. openMojBroj and nextMojBrojChallenge both reorder
 * the challenge pool unseen-first using the seen-count map. Each falls back to a locally generated
 * solvable challenge when the pool is empty, and marks a pooled challenge opened so later
 * orderings rotate past it.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chess.ChessHintPricing
import com.example.chess.ChessHintTier
import com.example.chess.GameOutcome
import com.example.data.local.AppModule
import com.example.data.repository.ZnanjkoRepository
import com.example.mojbroj.MojBrojEngine
import com.example.mojbroj.MojBrojToken
import com.example.ui.components.InsufficientCoinsPrompt
import com.example.util.ContentRotationKeys
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Excerpt of ZnanjkoViewModel: this part holds the hint purchase, the Moj Broj
// challenge loading and navigation, and the number-tile tap handling.
// Members used here but declared elsewhere in the class:
//   val profile: StateFlow<UserProfileEntity>
//   private fun getLastOpenedKey(category: String): String
//   suspend fun markItemOpenedSuspend(key: String, category: String, l: Long? = null)
//   fun selectGrade(grade: Int)
//   private fun saveOngoingChessGame(position: ChessPosition, bot: ChessBotProfile)
//   private fun updateMojBrojTokens(tokens: List<MojBrojToken>)
class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ZnanjkoRepository(application)

    private val _selectedModule: MutableStateFlow<AppModule>

    private val _studentGrade: MutableStateFlow<Int>

    private val _chessGame = MutableStateFlow(ChessGameUiState())

    /**
     * Non-null while the coin shortfall prompt should be shown; null hides it.
     */
    private val _insufficientCoinsPrompt = MutableStateFlow<InsufficientCoinsPrompt?>(null)

    private val _mojBrojState: MutableStateFlow<MojBrojUiState>

    /** Plaća zatraženi hint; ako nema coina — InsufficientCoinsPrompt. */
    fun purchaseChessChallengeHint(
        challengeLevel: Int,
        tier: ChessHintTier,
        onGranted: () -> Unit
    ) {
        val grade = _studentGrade.value
        // The price depends on both the challenge level and the student's grade, read once before
        // the coroutine starts.
        val cost = when (tier) {
            ChessHintTier.SMALL_PIECE -> ChessHintPricing.smallHintCost(challengeLevel, grade)
            ChessHintTier.GRANDMASTER_MOVE -> ChessHintPricing.grandmasterHintCost(challengeLevel, grade)
        }
        viewModelScope.launch {
            // onGranted runs only when the repository reports the coins were actually spent;
            // nothing is charged on the other branch.
            val granted = repository.spendCoins(cost)
            if (granted) {
                onGranted()
            } else {
                val g = _chessGame.value
                // The FEN compared here is the standard starting position, so an untouched board
                // is not saved as an ongoing game.
                if (g.outcome == GameOutcome.IN_PROGRESS &&
                    g.position.toFen() != "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
                ) {
                    saveOngoingChessGame(g.position, g.selectedBot)
                }
                val bal = profile.value?.coins ?: 0
                // The shortfall is never below 1. Cost 30 with balance 12 gives 18; a balance of
                // 40 whose spend still failed gives 1 rather than a negative number.
                val needed = (cost - bal).coerceAtLeast(1)
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    coinCost = cost,
                    currentBalance = bal,
                    neededMore = needed,
                    purchaseLabel = if (tier == ChessHintTier.SMALL_PIECE) {
                        "Мала помоћ (Којом фигуром да играм?)"
                    } else {
                        "Велемајсторски потез"
                    },
                    isHint = true
                )
            }
        }
    }

    fun dismissInsufficientCoinsPrompt() {
        _insufficientCoinsPrompt.value = null
    }

    /** Sačuvaj šahovsku partiju u toku i skoči na zadatke (kviz). */
    fun prepareJumpToTasksForCoins() {
        val g = _chessGame.value
        // Saves before switching to the quiz, so a game in progress survives the module change.
        if (g.outcome == GameOutcome.IN_PROGRESS &&
            g.position.toFen() != "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        ) {
            saveOngoingChessGame(g.position, g.selectedBot)
        }
        _insufficientCoinsPrompt.value = null
        _selectedModule.value = AppModule.QUIZ
        selectGrade(_studentGrade.value)
    }

    fun openMojBroj(grade: Int = _studentGrade.value) {
        viewModelScope.launch {
            // Only the loading flag changes here; the rest of the state stays until the fetch and
            // ordering finish.
            _mojBrojState.value = _mojBrojState.value.copy(isLoadingChallenge = true)
            val supabasePoolAll = repository.fetchMojBrojChallenges(grade)
            val seenMap = repository.getSeenCountMapOnce()
            val rotationCategory = "moj_broj_$grade"
            // Unseen challenges come first, and the last-opened key for this grade's category is
            // passed so ordering can avoid repeating it.
            val supabasePool = com.example.util.orderUnseenFirstRandom(
                supabasePoolAll,
                { c -> ContentRotationKeys.mojBroj(c.id) },
                seenMap,
                getLastOpenedKey(rotationCategory)
            )
            // A challenge counts as fresh when its key is missing from the seen map or maps to 0.
            val freshUnseenMojCount = supabasePool.count { (seenMap[ContentRotationKeys.mojBroj(it.id)] ?: 0) == 0 }
            val firstChallenge = supabasePool.firstOrNull() ?: MojBrojEngine.generateSolvableChallenge(grade)

            // A new state object is built, so every field not named here takes the class default;
            // only streakCount is carried over.
            _mojBrojState.value = MojBrojUiState(
                isLoadingChallenge = false,
                currentChallenge = firstChallenge,
                supabasePool = supabasePool,
                freshUnseenMojBrojInSupabasePool = freshUnseenMojCount,
                streakCount = _mojBrojState.value.streakCount
            )
            // Generated fallback challenges are not marked, since only pooled ones take part in
            // rotation.
            if (firstChallenge.isFromSupabase) {
                markItemOpenedSuspend(ContentRotationKeys.mojBroj(firstChallenge.id), rotationCategory)
            }
        }
    }

    fun nextMojBrojChallenge() {
        // State and grade are captured before launching, so the pool reordered and the streak kept
        // are those at the time of the call.
        val currentState = _mojBrojState.value
        val currentGrade = _studentGrade.value
        val rotationCategory = "moj_broj_$currentGrade"
        viewModelScope.launch {
            val seenMap = repository.getSeenCountMapOnce()
            val ordered = com.example.util.orderUnseenFirstRandom(
                currentState.supabasePool,
                { c -> ContentRotationKeys.mojBroj(c.id) },
                seenMap,
                getLastOpenedKey(rotationCategory)
            )
            val freshUnseen = ordered.count { (seenMap[ContentRotationKeys.mojBroj(it.id)] ?: 0) == 0 }
            // An empty pool, for example when the fetch returned nothing, yields a fresh generated
            // challenge for the current grade.
            val nextChallenge = ordered.firstOrNull() ?: MojBrojEngine.generateSolvableChallenge(currentGrade)

            _mojBrojState.value = MojBrojUiState(
                isLoadingChallenge = false,
                currentChallenge = nextChallenge,
                supabasePool = ordered,
                freshUnseenMojBrojInSupabasePool = freshUnseen,
                streakCount = currentState.streakCount
            )
            if (nextChallenge.isFromSupabase) {
                markItemOpenedSuspend(ContentRotationKeys.mojBroj(nextChallenge.id), rotationCategory)
            }
        }
    }

    fun tapMojBrojNumberTile(tileIndex: Int) {
        val state = _mojBrojState.value
        if (state.isSubmitted) return
        // An index outside availableNumbers is ignored rather than throwing.
        val number = state.currentChallenge.availableNumbers.getOrNull(tileIndex) ?: return
        if (tileIndex in state.usedTileIndices) return

        val lastToken = state.tokens.lastOrNull()
        // A number may not directly follow another number or a closing parenthesis. For example,
        // tokens [3, +] accept a tile, while [3] or [(, 3, )] do not.
        if (lastToken is MojBrojToken.NumberTile) return
        if (lastToken is MojBrojToken.Operator && lastToken.symbol == ")") return

        // The tile index travels with the value, so the tile can be recognised as used afterwards.
        updateMojBrojTokens(state.tokens + MojBrojToken.NumberTile(tileIndex, number))
    }

}

/*
 * Holds one immutable snapshot of the number-challenge screen: the current challenge, its token
 * list, the live result and message, hint unlocks, submission outcome and rewards. usedTileIndices
 * is rebuilt from tokens on every read, so it cannot fall out of step with them.
 */
package com.example.ui.viewmodel

import com.example.mojbroj.MojBrojChallenge
import com.example.mojbroj.MojBrojEngine
import com.example.mojbroj.MojBrojToken

/**
 * Building this without a currentChallenge calls generateSolvableChallenge(3) on every
 * construction, while copy() carries the existing challenge over unchanged.
 */
data class MojBrojUiState(
    val isLoadingFromSupabase: Boolean = false,
    // Challenges loaded from Supabase
    val supabasePool: List<MojBrojChallenge> = emptyList(),
    // How many challenges in the pool have not been seen yet
    val unseenSupabaseCount: Int = 0,
    val currentChallenge: MojBrojChallenge = MojBrojEngine.generateSolvableChallenge(3),
    val tokens: List<MojBrojToken> = emptyList(),
    val liveResult: Int? = null,
    val liveMessage: String? = null,
    val firstStepHintUnlocked: Boolean = false,
    val fullSolutionUnlocked: Boolean = false,
    val isSubmitted: Boolean = false,
    val submittedValue: Int? = null,
    val submittedDistance: Int? = null,
    val earnedCoins: Int = 0,
    val earnedXp: Int = 0,
    val streakCount: Int = 0
) {
    // Indices of number tiles used in the tokens list
    val usedTileIndices: Set<Int>
        get() = tokens.filterIsInstance<MojBrojToken.NumberTile>()
            .map { it.tileIndex }
            .toSet()
}

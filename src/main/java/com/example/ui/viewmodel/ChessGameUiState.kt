/*
 * Holds one immutable snapshot of what a chess screen against a bot shows: the current and earlier
 * positions, the selection with its legal targets, the last move, the outcome, hint data, a
 * Cyrillic status banner and the awarded coins and XP.
 */
package com.example.ui.viewmodel

import com.example.chess.ChessBotProfile
import com.example.chess.ChessMove
import com.example.chess.ChessPosition
import com.example.chess.ChessTeacherHint
import com.example.chess.GameOutcome
import com.example.chess.Square

/**
 * Every property has a default, so the no-argument constructor gives the initial position with
 * nothing selected, outcome IN_PROGRESS and zero rewards.
 */
data class ChessGameUiState(
    val selectedBot: ChessBotProfile = ChessBotProfile.CHICK_PIONKO,
    val position: ChessPosition = ChessPosition.initial(),
    val positionHistory: List<ChessPosition> = emptyList(),
    val selectedSquare: Square? = null,
    val hintPieceSquare: Square? = null,
    val legalTargets: Set<Square> = emptySet(),
    val lastMove: ChessMove? = null,
    val outcome: GameOutcome = GameOutcome.IN_PROGRESS,
    val isBotThinking: Boolean = false,
    val teacherHint: ChessTeacherHint? = null,
    val hintStatusMessage: String? = null,
    val statusBannerCyrillic: String = "Твој потез (Бели) — додирни фигуру да видиш зелена поља!",
    val rewardAwardedCoins: Int = 0,
    val rewardAwardedXp: Int = 0,
    val hasSavedResumeGame: Boolean = false,
)

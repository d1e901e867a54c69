package com.example.ui.viewmodel

import com.example.chess.ChessAiEngine
import com.example.chess.ChessTeacherHint

import kotlinx.coroutines.CoroutineScope

/**
 * Teacher hint for the current position of the given game state.
 */
internal fun chessHintComputation(state: ChessGameUiState): suspend CoroutineScope.() -> ChessTeacherHint? = {
    ChessAiEngine.computeTeacherHint(state.position)
}

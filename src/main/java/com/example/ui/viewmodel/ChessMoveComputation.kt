package com.example.ui.viewmodel

import com.example.chess.ChessAiEngine
import com.example.chess.ChessBotProfile
import com.example.chess.ChessMove
import com.example.chess.ChessPosition

import kotlinx.coroutines.CoroutineScope

/** Compute the move the given bot plays in the given position. */
internal fun chessBotMoveComputation(
    positionForBot: ChessPosition,
    bot: ChessBotProfile,
): suspend CoroutineScope.() -> ChessMove? = {
    ChessAiEngine.chooseBotMove(positionForBot, bot)
}

/*
 * Lists game states: in progress, checkmate for either side, stalemate, or one of two draw kinds.
 */
package com.example.chess

enum class GameOutcome {
    IN_PROGRESS,
    CHECKMATE_WHITE_WINS,
    CHECKMATE_BLACK_WINS,
    STALEMATE,
    DRAW_INSUFFICIENT_MATERIAL,
    DRAW_FIFTY_MOVE
}

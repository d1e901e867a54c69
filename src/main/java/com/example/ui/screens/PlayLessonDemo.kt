/*
 * Plays a lesson's demo by writing to the caller's Compose state holders from a coroutine. It
 * resets the board to the lesson's starting FEN, then for each UCI move shows an amber arrow,
 * applies the move and marks its squares. It ends by showing any rose highlight arrows.
 * isAnimatingDemo and demoCompleted bracket the run.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.chess.ChessLessonCard
import com.example.chess.ChessPosition
import com.example.chess.Square
import com.example.ui.components.BoardArrow
import com.example.ui.theme.AmberTrophy
import com.example.ui.theme.RoseBoost

import kotlinx.coroutines.delay

/**
 * With two parsable moves this takes 300 + 2 × (420 + 620) = 2380 ms, and a move with an
 * unparsable square skips its 420 ms arrow pause.
 */
internal suspend fun playLessonDemo(
    lesson: ChessLessonCard,
    isAnimatingDemo: MutableState<Boolean>,
    demoCompleted: MutableState<Boolean>,
    boardPosition: MutableState<ChessPosition>,
    lastMoveFrom: MutableState<Square?>,
    lastMoveTo: MutableState<Square?>,
    activeArrows: MutableState<List<BoardArrow>>
) {
    isAnimatingDemo.value = true
    demoCompleted.value = false
    
    var displayPos = ChessPosition.fromFen(lesson.initialFen)
    boardPosition.value = displayPos
    lastMoveFrom.value = null
    lastMoveTo.value = null
    activeArrows.value = emptyList()
    
    // Initial delay
    delay(300)
    
    // A UCI string such as e2e4 splits into e2 and e4, and any promotion suffix is not read here.
    for (uci in lesson.demoMovesUci) {
        val fromSq = Square.fromAlgebraic(uci.take(2))
        val toSq = Square.fromAlgebraic(uci.drop(2).take(2))
        
        // Visual arrow indicator for demo move
        if (fromSq != null && toSq != null) {
            activeArrows.value = listOf(BoardArrow(fromSq, toSq, AmberTrophy))
            delay(420)
        }
        
        // Play the demo move
        displayPos = displayPos.applyDemoMove(uci)
        boardPosition.value = displayPos
        lastMoveFrom.value = fromSq
        lastMoveTo.value = toSq
        
        delay(620)
    }
    
    // Draw the lesson's extra highlight arrows once the moves have played
    val extraOverlays = lesson.extraHighlightArrows.mapNotNull { (fromAlg, toAlg) ->
        val fromSq = Square.fromAlgebraic(fromAlg)
        val toSq = Square.fromAlgebraic(toAlg)
        if (fromSq != null && toSq != null) BoardArrow(fromSq, toSq, RoseBoost) else null
    }
    // When no highlight pair parses, the last move's arrow stays shown.
    if (extraOverlays.isNotEmpty()) {
        activeArrows.value = extraOverlays
    }
    
    demoCompleted.value = true
    isAnimatingDemo.value = false
}

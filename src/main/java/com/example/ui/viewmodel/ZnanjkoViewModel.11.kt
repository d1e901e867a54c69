/*
 * Runs a chess game between the student, who plays White, and a chosen bot. The whole game lives
 * in one state flow, and every action replaces it with a modified copy. Ending a game builds the
 * result banner and rewards, and records checkmates through the repository. Undo rewinds the
 * stored position history to White's turn, then saves or clears the ongoing game. Hints first
 * charge coins through the repository and only then compute a hint on a background dispatcher.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chess.ChessHintPricing
import com.example.chess.ChessHintTier
import com.example.chess.ChessMove
import com.example.chess.ChessPosition
import com.example.chess.GameOutcome
import com.example.chess.PieceColor
import com.example.data.repository.ZnanjkoRepository
import com.example.ui.components.InsufficientCoinsPrompt
import com.example.util.AudioNarrator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.max

class ZnanjkoViewModel(
    application: Application,
    private val repository: ZnanjkoRepository
) : AndroidViewModel(application) {

    /**
     * Plays the victory fanfare and reads hints aloud.
     */
    private val audioNarrator = AudioNarrator(application)

    private val _chessGame = MutableStateFlow(ChessGameUiState())
    /**
     * Cancelled on undo so that a pending bot reply cannot land on a rewound position.
     */
    private var chessBotJob: Job? = null
    /**
     * Feeds hint pricing and starts at 0 until it is set.
     */
    private val _studentGrade = MutableStateFlow(0)
    /**
     * Non-null while the coin shortage prompt should be shown; hint requests set it when payment
     * fails.
     */
    private val _insufficientCoinsPrompt = MutableStateFlow<InsufficientCoinsPrompt?>(null)

    /**
     * The move's resulting position becomes current and the position before it joins the history,
     * so undo can still step back from a finished game.
     */
    private fun handleChessGameEnded(
        state: ChessGameUiState,
        finalPosition: ChessPosition,
        lastMove: ChessMove?,
        outcome: GameOutcome,
    ) {
        // The finished game is cleared so it is not offered for resuming.
        clearSavedChessGame()
        val status = when (outcome) {
            // Kept only so the when is exhaustive; the existing banner stays unchanged.
            GameOutcome.IN_PROGRESS -> state.statusBannerCyrillic
            GameOutcome.CHECKMATE_WHITE_WINS -> "🏆 ШАХ-МАТ! Победио/ла си ${state.selectedBot.nameCyrillic}! Освојено +${state.selectedBot.rewardCoins} новчића!"
            GameOutcome.CHECKMATE_BLACK_WINS -> "Шах-мат! ${state.selectedBot.nameCyrillic} је победио ову партију. Пробај поново!"
            GameOutcome.STALEMATE -> "🤝 Пат (реми)! Нико нема потез — одлична борба!"
            GameOutcome.DRAW_INSUFFICIENT_MATERIAL,
            GameOutcome.DRAW_FIFTY_MOVE,
            -> "🤝 Реми (нерешено)! Покушај поново да победиш!"
        }
        // The student is White, so only a White checkmate counts as a win and pays the bot's coins
        // and XP; draws and losses pay 0.
        val playerWon = outcome == GameOutcome.CHECKMATE_WHITE_WINS
        _chessGame.value = state.copy(
            position = finalPosition,
            positionHistory = state.positionHistory + state.position,
            selectedSquare = null,
            hintPieceSquare = null,
            legalTargets = emptySet(),
            lastMove = lastMove,
            outcome = outcome,
            isBotThinking = false,
            statusBannerCyrillic = status,
            earnedCoins = if (playerWon) state.selectedBot.rewardCoins else 0,
            earnedXp = if (playerWon) state.selectedBot.rewardXp else 0,
            isResultShown = false,
            teacherHint = null,
        )
        if (playerWon) {
            audioNarrator.playSuccessFanfare()
        }
        // Only checkmates are recorded; stalemate and the other draws skip the repository.
        if (outcome == GameOutcome.CHECKMATE_WHITE_WINS || outcome == GameOutcome.CHECKMATE_BLACK_WINS) {
            viewModelScope.launch {
                repository.recordChessGameResult(state.selectedBot, playerWon)
            }
        }
    }

    /**
     * Example: with history [P0 White to move, P1 Black to move] and current P2, P1 is removed,
     * and since it is Black's turn P0 is removed too, leaving P0 current and an empty history.
     */
    fun undoChessMove() {
        val currentState = _chessGame.value
        // Nothing to undo at the starting position.
        if (currentState.positionHistory.isEmpty()) return

        chessBotJob?.cancel()
        val updatedHistory = currentState.positionHistory.toMutableList()
        // Step back until it is White's turn again (or the history runs out).
        var undonePosition = updatedHistory.removeAt(updatedHistory.lastIndex)
        while (undonePosition.turn != PieceColor.WHITE && updatedHistory.isNotEmpty()) {
            undonePosition = updatedHistory.removeAt(updatedHistory.lastIndex)
        }

        // The standard starting position in FEN means the game is back at its start, so the saved
        // game is dropped instead of being saved.
        if (undonePosition.toFen() == "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1") {
            clearSavedChessGame()
        } else {
            saveOngoingChessGame(undonePosition, currentState.selectedBot)
        }

        // Undo also reopens a finished game and takes back any rewards shown for it.
        _chessGame.value = currentState.copy(
            position = undonePosition,
            positionHistory = updatedHistory,
            selectedSquare = null,
            hintPieceSquare = null,
            legalTargets = emptySet(),
            lastMove = null,
            outcome = GameOutcome.IN_PROGRESS,
            isBotThinking = false,
            statusBannerCyrillic = "↩️ Потез је враћен! Пробај бољи потез (Бели).",
            earnedCoins = 0,
            earnedXp = 0,
            teacherHint = null,
            promotionChoice = null,
        )
    }

    /**
     * The guards run before any coin is spent, so requests during the bot's turn, after the game
     * ended, or for a hint already shown cost nothing.
     */
    fun requestChessGameHint(tier: ChessHintTier) {
        val currentState = _chessGame.value
        if (currentState.isBotThinking || currentState.outcome != GameOutcome.IN_PROGRESS) return
        if (currentState.position.turn != PieceColor.WHITE) return
        if (tier == ChessHintTier.SMALL_PIECE && currentState.hintPieceSquare != null) return
        if (tier == ChessHintTier.GRANDMASTER_MOVE && currentState.teacherHint?.tier == ChessHintTier.GRANDMASTER_MOVE) {
            return
        }
        // The cost depends on the bot's level and the student's grade, both read at the time of
        // the request.
        val grade = _studentGrade.value
        val cost = when (tier) {
            ChessHintTier.SMALL_PIECE ->
                ChessHintPricing.smallHintCost(
                    currentState.selectedBot.aiLevel,
                    grade,
                )
            ChessHintTier.GRANDMASTER_MOVE ->
                ChessHintPricing.grandmasterHintCost(
                    currentState.selectedBot.aiLevel,
                    grade,
                )
        }
        viewModelScope.launch {
            val paid = repository.spendCoins(cost)
            if (!paid) {
                // The position is saved so the game can be resumed after the student leaves to
                // earn coins.
                saveOngoingChessGame(currentState.position, currentState.selectedBot)
                val walletCoins = profile.value?.coins ?: 0
                // missingCoins is at least 1: a cost of 10 with 4 coins gives 6, and a failed
                // payment with 12 coins still shows 1.
                _insufficientCoinsPrompt.value = InsufficientCoinsPrompt(
                    requiredCoins = cost,
                    currentCoins = walletCoins,
                    missingCoins = max(cost - walletCoins, 1),
                    actionTitleCyrillic = if (tier == ChessHintTier.SMALL_PIECE) "Мала помоћ (Којом фигуром да играм?)" else "Велемајсторски потез",
                    showGameOverlayHint = true,
                )
                return@launch
            }
            // The search runs off the main thread on the snapshot taken at request time; a null
            // hint ends the request without changing state.
            val hint = withContext(Dispatchers.Default) {
                computeTeacherHint(currentState)
            } ?: return@launch
            // Falls back to a generic word when no piece type is found at the hint's origin
            // square.
            val movedFigure = currentState.position.pieceAt(hint.move.from)?.type
                ?.nameCyrillic
                ?.replaceFirstChar { it.uppercase(Locale.ROOT) }
                ?: "Фигура"
            // The small hint only names the piece and its square; the grandmaster hint keeps the
            // computed move label and explanation.
            val styledHint = if (tier == ChessHintTier.SMALL_PIECE) {
                hint.copy(
                    moveLabelCyrillic = "Одиграј фигуром: $movedFigure на ${hint.move.from.toAlgebraic()}",
                    explanationCyrillic = "Погледај зелена поља за $movedFigure на ${hint.move.from.toAlgebraic()} и пронађи најјачи потез!",
                    tier = ChessHintTier.SMALL_PIECE,
                )
            } else {
                hint.copy(
                    tier = ChessHintTier.GRANDMASTER_MOVE,
                )
            }
            // Select the hinted piece and show its legal targets on the latest game state.
            _chessGame.value = _chessGame.value.copy(
                selectedSquare = hint.move.from,
                hintPieceSquare = hint.move.from,
                legalTargets = currentState.position.legalMovesFrom(hint.move.from).map { it.to }.toSet(),
                teacherHint = styledHint,
                promotionChoice = null,
            )
            // Reads the label and the explanation together as one spoken sentence.
            audioNarrator.playVoice(
                null,
                styledHint.moveLabelCyrillic + ". " + styledHint.explanationCyrillic,
            )
        }
    }
}

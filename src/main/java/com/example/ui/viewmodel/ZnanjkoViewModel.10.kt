/*
 * Runs two chess features from one ViewModel: a rotating list of chess challenges, and a local
 * game against a bot that is kept in shared preferences. The challenge list and the current index
 * live in two state flows. Opening the tab reorders the list with unseen items first and resets
 * the index to 0. Stepping with next and previous marks each shown challenge as opened, and
 * stepping past the end reorders the list again. For the game, each click either selects a white
 * piece or plays a move, and a played move starts a cancellable bot coroutine that writes the next
 * state.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chess.ChessBotProfile
import com.example.chess.ChessChallengeItem
import com.example.chess.ChessPosition
import com.example.chess.GameOutcome
import com.example.chess.PieceColor
import com.example.chess.PieceType
import com.example.chess.Square
import com.example.data.local.UserProfileEntity
import com.example.data.repository.ZnanjkoRepository
import com.example.util.ContentRotationKeys
import com.example.util.orderUnseenFirstRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ZnanjkoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ZnanjkoRepository(application)
    /**
     * Must be declared before _chessGame, because Kotlin initializes properties in order and
     * loadInitialChessGameState reads prefs while _chessGame is being built.
     */
    private val prefs = application.getSharedPreferences("znanjko_local_recommender_prefs", Context.MODE_PRIVATE)

    /**
     * Stays null until the repository emits, and the upstream stays active for 5000 ms after the
     * last collector leaves.
     */
    val profile: StateFlow<UserProfileEntity?> = repository.getProfile().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = null
    )

    private val _chessChallenges = MutableStateFlow<List<ChessChallengeItem>>(emptyList())
    private val _chessChallengeIndex = MutableStateFlow(0)

    private val _chessGame = MutableStateFlow(loadInitialChessGameState())

    /**
     * Does nothing if the list is empty. The reordering runs in a coroutine, so the index reset
     * and the marking of the first item happen after this call returns.
     */
    fun openChessChallengesTab() {
        viewModelScope.launch {
            val allChallenges = _chessChallenges.value
            if (allChallenges.isEmpty()) return@launch

            val seenCountMap = repository.getSeenCountMapOnce()
            val reordered = orderUnseenFirstRandom(
                items = allChallenges,
                keyFor = { ContentRotationKeys.chessChallenge(it.id) },
                seenCountMap = seenCountMap,
                lastOpenedKey = getLastOpenedKey("chess_challenge")
            )

            _chessChallenges.value = reordered
            _chessChallengeIndex.value = 0
            if (reordered.isNotEmpty()) {
                // Only the new first item is marked here; later items are marked as next or
                // previous reaches them.
                markItemOpenedSuspend(ContentRotationKeys.chessChallenge(reordered.first().id), "chess_challenge")
            }
        }
    }

    /**
     * Going past the end starts a new rotation instead of wrapping. With 3 items at index 2, idx
     * becomes 3, which is not below 3, so the list is reordered and the index goes back to 0.
     */
    fun nextChessChallenge() {
        val current = _chessChallenges.value
        if (current.isEmpty()) return
        val idx = _chessChallengeIndex.value + 1
        if (idx < current.size) {
            _chessChallengeIndex.value = idx
            val challenge = current[idx]
            markItemOpened(ContentRotationKeys.chessChallenge(challenge.id), "chess_challenge")
        } else {
            openChessChallengesTab()
        }
    }

    fun prevChessChallenge() {
        val current = _chessChallenges.value
        if (current.isEmpty()) return
        // Wraps backward: from index 0 in a 3-item list, idx becomes lastIndex, which is 2.
        val idx = if (_chessChallengeIndex.value > 0) _chessChallengeIndex.value - 1 else current.lastIndex
        _chessChallengeIndex.value = idx
        val challenge = current[idx]
        markItemOpened(ContentRotationKeys.chessChallenge(challenge.id), "chess_challenge")
    }

    /**
     * Fire-and-forget: the attempt is recorded in viewModelScope, and showBackExplanation is
     * always passed as true.
     */
    fun submitChessChallengeResult(challenge: ChessChallengeItem, isCorrect: Boolean, usedHint: Boolean) {
        viewModelScope.launch {
            repository.recordChessChallengeAttempt(
                challenge = challenge,
                isCorrect = isCorrect,
                usedHint = usedHint,
                showBackExplanation = true
            )
        }
    }

    // -----------------------------------------------------------------------------------------
    // Chess game on a local board against a bot
    // -----------------------------------------------------------------------------------------

    private var chessBotJob: Job? = null

    /**
     * The bot choice is read from prefs whether or not a saved game is resumed.
     */
    private fun loadInitialChessGameState(): ChessGameUiState {
        val savedFen = prefs.getString("saved_chess_game_fen", null)
        val savedBotId = prefs.getString("saved_chess_bot_id", null)
        val selectedBot = ChessBotProfile.fromId(savedBotId)

        // A saved FEN that is blank or equal to the standard starting position is not offered as a
        // resumed game.
        if (!savedFen.isNullOrBlank() && savedFen != "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1") {
            val position = ChessPosition.fromFen(savedFen)
            // Saves are written only after the bot replies, so a valid saved game is in progress
            // with White to move; any other saved position falls back to a fresh state.
            if (position.evaluateOutcome() == GameOutcome.IN_PROGRESS && position.turn == PieceColor.WHITE) {
                return ChessGameUiState(
                    selectedBot = selectedBot,
                    position = position,
                    statusMessage = "💾 Сачувана партија против ${selectedBot.emoji} ${selectedBot.nameCyrillic} те чека! Твој потез.",
                    isResumedGame = true
                )
            }
        }
        return ChessGameUiState(selectedBot = selectedBot)
    }

    private fun saveOngoingChessGame(position: ChessPosition, bot: ChessBotProfile) {
        prefs.edit()
            .putString("saved_chess_game_fen", position.toFen())
            .putString("saved_chess_bot_id", bot.id)
            .apply()
    }

    /**
     * Removes only the FEN, so the last chosen bot is still restored on the next launch.
     */
    private fun clearSavedChessGame() {
        prefs.edit()
            .remove("saved_chess_game_fen")
            .apply()
    }

    fun selectChessBot(bot: ChessBotProfile) {
        startNewChessGame(bot)
    }

    /**
     * The default argument keeps the current bot. The pending bot job is cancelled first, because
     * it would otherwise write its move into the new game's state after its delay.
     */
    fun startNewChessGame(bot: ChessBotProfile = _chessGame.value.selectedBot) {
        chessBotJob?.cancel()
        clearSavedChessGame()
        prefs.edit().putString("saved_chess_bot_id", bot.id).apply()

        _chessGame.value = ChessGameUiState(
            selectedBot = bot,
            position = ChessPosition.initial(),
            statusMessage = "Нова партија против ${bot.emoji} ${bot.nameCyrillic}! Твој потез (Бели).",
            isResumedGame = false
        )
    }

    fun onChessGameSquareClick(square: Square) {
        val state = _chessGame.value
        // Clicks are ignored while the bot is thinking, after the game is over, or when it is not
        // White's turn.
        if (state.isBotThinking || state.outcome != GameOutcome.IN_PROGRESS || state.position.turn != PieceColor.WHITE) {
            return
        }

        val selected = state.selectedSquare
        val piece = state.position.pieceAt(square)

        if (selected != null && state.legalTargets.contains(square)) {
            val allLegalMoves = state.position.legalMovesFrom(selected)
            // A promoting pawn has several moves to the same square. The queen promotion, or the
            // plain non-promotion move, is taken first, and any move to that square is the
            // fallback.
            val move = allLegalMoves.firstOrNull { it.to == square && (it.promotion == null || it.promotion == PieceType.QUEEN) }
                ?: allLegalMoves.firstOrNull { it.to == square }
                ?: return

            val nextPosition = state.position.applyMove(move)
            val outcome = nextPosition.evaluateOutcome()
            val pieceMoved = state.position.pieceAt(move.from)

            // Game-ending moves skip the bot entirely.
            if (outcome != GameOutcome.IN_PROGRESS) {
                handleChessGameEnded(state, nextPosition, move, outcome)
                return
            }

            val statusMsg = if (nextPosition.isInCheck(PieceColor.BLACK)) {
                "ШАХ! ${move.humanLabelCyrillic(pieceMoved)} • ${state.selectedBot.nameCyrillic} размишља..."
            } else {
                "${state.selectedBot.emoji} ${state.selectedBot.nameCyrillic} размишља..."
            }

            // Every field except the last two counters is set; the unnamed nullable fields are cleared
            _chessGame.value = state.copy(
                state.selectedBot,
                nextPosition,
                state.positionHistory + state.position,
                null,
                null,
                emptySet(),
                move,
                outcome,
                true,
                null,
                null,
                statusMsg,
                isResumedGame = false
            )

            // The position is not saved here; it is saved only after the bot replies.
            triggerChessBotMove(nextPosition, state.selectedBot)
        } else if (piece != null && piece.color == PieceColor.WHITE) {
            // The destination squares of the piece's legal moves become legalTargets, which the
            // first branch checks on the next click.
            val moves = state.position.legalMovesFrom(square)
            // Selecting a piece also clears the nullable field that precedes the status message
            _chessGame.value = state.copy(
                state.selectedBot,
                state.position,
                state.positionHistory,
                square,
                state.component5(),
                moves.map { it.to }.toSet(),
                state.lastMove,
                state.outcome,
                state.isBotThinking,
                state.component10(),
                null
            )
        } else {
            // A click on an empty square, a black piece, or an illegal target drops the current
            // selection.
            _chessGame.value = state.copy(
                selectedSquare = null,
                legalTargets = emptySet()
            )
        }
    }

    private fun triggerChessBotMove(positionForBot: ChessPosition, bot: ChessBotProfile) {
        // Only one bot computation may be pending, and a new request cancels the old one.
        chessBotJob?.cancel()
        chessBotJob = viewModelScope.launch {
            // Waits 380 ms before computing. Cancellation during this wait stops the move from
            // ever being applied.
            delay(380)

            // The engine runs on the Default dispatcher, so the search is kept off the main
            // thread.
            val botMove = withContext(Dispatchers.Default) {
                chessBotLocalEngine.botMove(positionForBot, bot)
            }

            // The state is read after the computation finishes, so any changes made while the bot
            // was thinking are kept in the copy below.
            val currentState = _chessGame.value
            if (botMove == null) {
                // With no bot move, the outcome of the position the bot was given is passed on,
                // together with the player's last move.
                val fallbackOutcome = positionForBot.evaluateOutcome()
                handleChessGameEnded(currentState, positionForBot, currentState.lastMove, fallbackOutcome)
                return@launch
            }

            val nextPosition = positionForBot.applyMove(botMove)
            val outcome = nextPosition.evaluateOutcome()
            val pieceMoved = positionForBot.pieceAt(botMove.from)

            if (outcome != GameOutcome.IN_PROGRESS) {
                handleChessGameEnded(currentState, nextPosition, botMove, outcome)
            } else {
                // Only positions that continue are saved, and each of them has White to move, as
                // loadInitialChessGameState requires.
                saveOngoingChessGame(nextPosition, bot)
                val isWhiteInCheck = nextPosition.isInCheck(PieceColor.WHITE)
                val statusMsg = if (isWhiteInCheck) {
                    "⚠️ ШАХ! ${bot.nameCyrillic} одиграо ${botMove.humanLabelCyrillic(pieceMoved)}. Заштити Краља!"
                } else {
                    "${bot.emoji} ${bot.nameCyrillic}: ${botMove.humanLabelCyrillic(pieceMoved)} • Твој потез!"
                }

                // Reading the move from positionForBot keeps the history consistent: the bot's
                // starting position is appended, just as the player's branch appends its own
                // starting position.
                _chessGame.value = currentState.copy(
                    position = nextPosition,
                    positionHistory = currentState.positionHistory + positionForBot,
                    lastMove = botMove,
                    isBotThinking = false,
                    outcome = GameOutcome.IN_PROGRESS,
                    statusMessage = statusMsg
                )
            }
        }
    }

}

/*
 * Picks computer moves and builds hint text for a chess position, using three strategies of rising
 * strength. These are random play, one-ply heuristic scoring, and a depth-3 alpha-beta search. The
 * alpha-beta search and hints score leaves with evaluatePosition, which counts piece values plus
 * table bonuses, positive for White and negative for Black. Every position is an immutable step:
 * applyMove returns a new ChessPosition, so the search shares no mutable state between branches.
 */
package com.example.chess

import kotlin.random.Random

object ChessAiEngine {
    
    /**
     * The four squares with both indices in 3..4; used by the tactical bonus, move ordering, the
     * queen bonus and hint wording.
     */
    internal val CENTER_SQUARES = setOf(
        Square(3, 3), Square(3, 4),
        Square(4, 3), Square(4, 4)
    )

    /**
     * The twelve squares with both indices in 2..5 that are not in CENTER_SQUARES; only the
     * tactical bot reads it, for a smaller bonus than the inner center.
     */
    private val EXTENDED_CENTER = setOf(
        Square(2, 2), Square(2, 3), Square(2, 4), Square(2, 5),
        Square(3, 2), Square(3, 5),
        Square(4, 2), Square(4, 5),
        Square(5, 2), Square(5, 3), Square(5, 4), Square(5, 5)
    )

    /**
     * Bonus tables are indexed [row][column] from White's view; evaluatePosition mirrors the row
     * for Black as 7 - r, so one table serves both colors.
     */
    private val PAWN_TABLE = arrayOf(
        intArrayOf(0, 0, 0, 0, 0, 0, 0, 0),
        intArrayOf(50, 50, 50, 50, 50, 50, 50, 50),
        intArrayOf(10, 10, 20, 30, 30, 20, 10, 10),
        intArrayOf(5, 5, 10, 28, 28, 10, 5, 5),
        intArrayOf(0, 0, 0, 24, 24, 0, 0, 0),
        intArrayOf(5, -5, -10, 0, 0, -10, -5, 5),
        intArrayOf(5, 10, 10, -20, -20, 10, 10, 5),
        intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    )

    private val KNIGHT_TABLE = arrayOf(
        intArrayOf(-50, -40, -30, -30, -30, -30, -40, -50),
        intArrayOf(-40, -20, 0, 0, 0, 0, -20, -40),
        intArrayOf(-30, 0, 12, 16, 16, 12, 0, -30),
        intArrayOf(-30, 5, 16, 22, 22, 16, 5, -30),
        intArrayOf(-30, 0, 16, 22, 22, 16, 0, -30),
        intArrayOf(-30, 5, 12, 16, 16, 12, 5, -30),
        intArrayOf(-40, -20, 0, 5, 5, 0, -20, -40),
        intArrayOf(-50, -40, -30, -30, -30, -30, -40, -50)
    )

    private val BISHOP_TABLE = arrayOf(
        intArrayOf(-20, -10, -10, -10, -10, -10, -10, -20),
        intArrayOf(-10, 0, 0, 0, 0, 0, 0, -10),
        intArrayOf(-10, 0, 8, 12, 12, 8, 0, -10),
        intArrayOf(-10, 6, 8, 12, 12, 8, 6, -10),
        intArrayOf(-10, 0, 12, 12, 12, 12, 0, -10),
        intArrayOf(-10, 10, 10, 10, 10, 10, 10, -10),
        intArrayOf(-10, 6, 0, 0, 0, 0, 6, -10),
        intArrayOf(-20, -10, -10, -10, -10, -10, -10, -20)
    )

    /**
     * Returns null only when the side to move has no legal moves; otherwise the profile selects
     * the strategy, and the when has no else, so it must cover every ChessBotProfile value.
     */
    fun chooseBotMove(position: ChessPosition, bot: ChessBotProfile): ChessMove? {
        val legal = position.generateLegalMoves()
        if (legal.isEmpty()) return null

        return when (bot) {
            ChessBotProfile.CHICK_PIONKO -> chooseBeginnerMove(legal)
            ChessBotProfile.FOX_TACTICIAN -> chooseTacticalMove(position, legal)
            ChessBotProfile.OWL_GRANDMASTER -> chooseMinimaxMove(position, legal, 3)
        }
    }

    /**
     * When captures exist, a random capture is forced 25% of the time; otherwise any legal move,
     * captures included, is drawn uniformly.
     */
    private fun chooseBeginnerMove(legal: List<ChessMove>): ChessMove {
        val tacticalMoves = legal.filter { it.capturedPiece != null }
        if (tacticalMoves.isNotEmpty() && Random.nextFloat() < 0.25f) {
            return tacticalMoves.random()
        }
        return legal.random()
    }

    /**
     * Scores each move on the position right after it, with no reply search, and returns a random
     * pick among the top-scoring moves.
     */
    private fun chooseTacticalMove(position: ChessPosition, legal: List<ChessMove>): ChessMove {
        val playerColor = position.turn
        var bestMoves = mutableListOf<ChessMove>()
        var bestScore = Int.MIN_VALUE

        for (move in legal) {
            val nextPos = position.applyMove(move)
            val nextOutcome = nextPos.evaluateOutcome()
            
            var score = 0
            score += when (nextOutcome) {
                // A mating move gets ±100000, which outweighs every other term, so it always wins
                // unless another move also mates.
                GameOutcome.CHECKMATE_WHITE_WINS -> if (playerColor == PieceColor.WHITE) 100000 else -100000
                GameOutcome.CHECKMATE_BLACK_WINS -> if (playerColor == PieceColor.BLACK) 100000 else -100000
                else -> 0
            }

            val movingPiece = position.pieceAt(move.from)
            val capturedPiece = move.capturedPiece
            if (capturedPiece != null) {
                score += capturedPiece.type.valueCp * 2
            }

            // The two bonuses are exclusive; for example, a move into the inner center that also
            // gives check scores 45 + 35 = 80 before jitter.
            if (CENTER_SQUARES.contains(move.to)) {
                score += 45
            } else if (EXTENDED_CENTER.contains(move.to)) {
                score += 20
            }

            if (move.isCastleKingside || move.isCastleQueenside) {
                score += 50
            }

            val threatColor = playerColor.opposite()
            if (nextPos.isInCheck(threatColor)) {
                score += 35
            }

            // Checks whether the destination is attacked by the opponent, then whether it is also
            // covered by the mover's side. A covered piece costs half its value, and an uncovered
            // one costs its full value plus 80.
            if (movingPiece != null && nextPos.isSquareAttackedBy(move.to, threatColor)) {
                val isSafe = nextPos.isSquareAttackedBy(move.to, playerColor)
                score -= if (isSafe) {
                    movingPiece.type.valueCp / 2
                } else {
                    movingPiece.type.valueCp + 80
                }
            }

            // The upper bound is exclusive, so jitter lies in -10..10. It breaks most exact ties,
            // and near-equal moves can swap order.
            val jitter = Random.nextInt(-10, 11)
            score += jitter

            if (score > bestScore) {
                bestScore = score
                bestMoves.clear()
                bestMoves.add(move)
            } else if (score == bestScore) {
                bestMoves.add(move)
            }
        }

        return bestMoves.random()
    }

    /**
     * Searches depth plies in total: this loop is the first ply, and alphaBeta gets depth - 1.
     * Scores are absolute, so White keeps the maximum and Black the minimum. Strict comparisons
     * keep the earlier move in ordered sequence on ties. The window starts one inside the Int
     * extremes, and alpha or beta narrows after each root move so later siblings can be cut.
     */
    private fun chooseMinimaxMove(position: ChessPosition, legal: List<ChessMove>, depth: Int): ChessMove {
        val isWhiteTurn = position.turn == PieceColor.WHITE
        val sortedMoves = orderMoves(position, legal)
        var bestMove: ChessMove = sortedMoves.first()
        var bestScore = if (isWhiteTurn) Int.MIN_VALUE else Int.MAX_VALUE
        var alpha = Int.MIN_VALUE + 1
        var beta = Int.MAX_VALUE - 1

        for (move in sortedMoves) {
            val nextPos = position.applyMove(move)
            val score = alphaBeta(nextPos, depth - 1, alpha, beta, !isWhiteTurn)

            if (isWhiteTurn) {
                if (score > bestScore) {
                    bestScore = score
                    bestMove = move
                }
                if (score > alpha) alpha = score
            } else {
                if (score < bestScore) {
                    bestScore = score
                    bestMove = move
                }
                if (score < beta) beta = score
            }
        }
        return bestMove
    }

    /**
     * Uses the same depth-3 search as the strongest bot. It then explains the move with the first
     * matching case, in this priority: mate, escaping check, promotion, castling, capture with
     * check, plain capture, check, center square, minor piece leaving row 0 or 7, then a generic
     * line.
     */
    fun computeTeacherHint(position: ChessPosition): ChessTeacherHint? {
        val legal = position.generateLegalMoves()
        if (legal.isEmpty()) return null

        val playerColor = position.turn
        val inCheck = position.isInCheck(playerColor)

        val bestMove = chooseMinimaxMove(position, legal, 3)
        // Read from the original position, because after applyMove the origin square no longer
        // holds the mover.
        val movingPiece = position.pieceAt(bestMove.from)
        val nextPos = position.applyMove(bestMove)
        val nextOutcome = nextPos.evaluateOutcome()

        val reason = when {
            nextOutcome == GameOutcome.CHECKMATE_WHITE_WINS || nextOutcome == GameOutcome.CHECKMATE_BLACK_WINS -> {
                "Сјајан потез! Ово доноси ШАХ-МАТ и тренутну победу у партији! \uD83C\uDFC6"
            }
            inCheck -> {
                "Твој краљ је под шахом — овим потезом га најсигурније спасаваш и остајеш у доброј позицији!"
            }
            bestMove.promotion != null -> {
                "Пешак стиже до краја табле и постаје моћна Краљица! \uD83D\uDC51"
            }
            bestMove.isCastleKingside || bestMove.isCastleQueenside -> {
                "Рокадом склањаш краља на сигурно и одмах укључујеш топа у игру!"
            }
            bestMove.capturedPiece != null && nextPos.isInCheck(playerColor.opposite()) -> {
                "Двоструки погодак! Освајаш противничку фигуру (${bestMove.capturedPiece!!.type.nameCyrillic}) уз истовремени ШАХ!"
            }
            bestMove.capturedPiece != null -> {
                "Одличан тактички потез: освајаш фигуру (${bestMove.capturedPiece!!.type.nameCyrillic}) и стичеш материјалну предност!"
            }
            nextPos.isInCheck(playerColor.opposite()) -> {
                "Дајеш ШАХ противничком краљу и преузимаш контролу над партијом!"
            }
            CENTER_SQUARES.contains(bestMove.to) -> {
                "Освајаш важан центар табле (поље ${bestMove.to.toAlgebraic()}) и отвараш пут својим фигурама!"
            }
            movingPiece != null && (movingPiece.type == PieceType.KNIGHT || movingPiece.type == PieceType.BISHOP) && (bestMove.from.row == 7 || bestMove.from.row == 0) -> {
                "Златно правило отварања: развијаш фигуру (${movingPiece.type.nameCyrillic}) ка центру табле!"
            }
            else -> {
                "Овај потез побољшава положај твојих фигура и чува твог краља од противничких претњи."
            }
        }

        return ChessTeacherHint(
            bestMove,
            bestMove.humanLabelCyrillic(movingPiece),
            reason
        )
    }

    /**
     * Returns a White-positive score; maximizingWhite tells which side is to move at this node.
     * The caller passes the opposite side from its own.
     */
    private fun alphaBeta(
        position: ChessPosition,
        depth: Int,
        alpha: Int,
        beta: Int,
        maximizingWhite: Boolean
    ): Int {
        var a = alpha
        var b = beta

        val legalMoves = position.generateLegalMoves()
        // Mate and stalemate are detected before the depth check, so they are scored exactly even
        // at leaves.
        if (legalMoves.isEmpty()) {
            return if (position.isInCheck(position.turn)) {
                // Remaining depth is added so faster mates score higher. For example, White mated
                // with depth 2 left scores -50200, while with depth 0 left it scores -50000.
                if (position.turn == PieceColor.WHITE) -50000 - depth * 100 else 50000 + depth * 100
            } else {
                0
            }
        }

        if (depth == 0) {
            return evaluatePosition(position)
        }

        val sortedMoves = orderMoves(position, legalMoves)

        return if (maximizingWhite) {
            var maxEval = Int.MIN_VALUE
            for (move in sortedMoves) {
                val next = position.applyMove(move)
                val eval = alphaBeta(next, depth - 1, a, b, false)
                if (eval > maxEval) maxEval = eval
                if (maxEval > a) a = maxEval
                // Cutoff: once alpha reaches beta, the minimizing parent already has a better
                // option, so the remaining siblings cannot change the result.
                if (a >= b) break
            }
            maxEval
        } else {
            var minEval = Int.MAX_VALUE
            for (move in sortedMoves) {
                val next = position.applyMove(move)
                val eval = alphaBeta(next, depth - 1, a, b, true)
                if (eval < minEval) minEval = eval
                if (minEval < b) b = minEval
                if (a >= b) break
            }
            minEval
        }
    }

    /**
     * Sorts likelier strong moves first so alpha-beta cuts earlier. Captures score the victim's
     * value ×10 minus the attacker's value, so a cheap piece taking a dear one ranks first.
     * sortedByDescending is stable, so equal scores keep their generation order.
     */
    private fun orderMoves(position: ChessPosition, moves: List<ChessMove>): List<ChessMove> {
        return moves.sortedByDescending { move ->
            var score = 0
            val captured = move.capturedPiece
            if (captured != null) {
                val attacker = position.pieceAt(move.from)
                // If no piece is found on the origin square, the attacker is treated as worth 100.
                val attackVal = attacker?.type?.valueCp ?: 100
                score += (captured.type.valueCp * 10) - attackVal
            }
            if (move.promotion != null) score += 800
            if (move.isCastleKingside || move.isCastleQueenside) score += 120
            if (CENTER_SQUARES.contains(move.to)) score += 30
            score
        }
    }

    /**
     * Counts material plus a placement bonus for every piece, adding White's pieces and
     * subtracting Black's, so 0 means balance.
     */
    private fun evaluatePosition(position: ChessPosition): Int {
        var score = 0
        for (r in 0..7) {
            for (c in 0..7) {
                val piece = position.board[r][c] ?: continue
                val boardRow = if (piece.color == PieceColor.WHITE) r else 7 - r

                val posBonus = when (piece.type) {
                    PieceType.PAWN -> PAWN_TABLE[boardRow][c]
                    PieceType.KNIGHT -> KNIGHT_TABLE[boardRow][c]
                    PieceType.BISHOP -> BISHOP_TABLE[boardRow][c]
                    // Rooks get 20 on their relative row 1; elsewhere they get 10 on columns 3–4.
                    PieceType.ROOK -> if (boardRow == 1) 20 else if (c in 3..4) 10 else 0
                    // The queen check uses the raw square, which is fine because CENTER_SQUARES is
                    // symmetric under the row mirror.
                    PieceType.QUEEN -> if (CENTER_SQUARES.contains(Square(r, c))) 12 else 0
                    // The king gets 35 on its own back rank in column 6 or 2, the castled-king
                    // columns.
                    PieceType.KING -> if (boardRow == 7 && (c == 6 || c == 2)) 35 else 0
                }

                val valueCp = piece.type.valueCp + posBonus
                if (piece.color == PieceColor.WHITE) {
                    score += valueCp
                } else {
                    score -= valueCp
                }
            }
        }
        return score
    }
}

/*
 * Models one chess position as an 8x8 grid of pieces plus the side to move, castling rights, the
 * en passant square and the move clocks, and derives new positions from it. Move generation first
 * builds pseudo-legal moves piece by piece, then keeps only those whose resulting position leaves
 * the mover's king unattacked. Attack detection looks outward from the target square using the
 * same offset and direction tables as move generation. FEN text is read by the companion's fromFen
 * and written back by toFen. Every move produces a fresh position through applyMoveUnchecked, and
 * the receiver is left unchanged.
 */
package com.example.chess

/**
 * Immutable chess position with move generation (legal moves, castling, promotion).
 */
data class ChessPosition(
    val board: List<List<ChessPiece?>>,
    val turn: PieceColor = PieceColor.WHITE,
    val castling: CastlingRights = CastlingRights(),
    val enPassantTarget: Square? = null,
    val halfmoveClock: Int = 0,
    val fullmoveNumber: Int = 1,
) {
    fun pieceAt(sq: Square): ChessPiece? = if (sq.isValid) board[sq.row][sq.col] else null

    /**
     * Returns null for any coordinate off the board, so callers can probe neighbours without a
     * bounds check of their own.
     */
    fun pieceAt(row: Int, col: Int): ChessPiece? =
        if (row in 0..7 && col in 0..7) board[row][col] else null

    /**
     * Scans from row 0 down and returns the first king of that colour it finds, or null if there
     * is none.
     */
    fun findKing(color: PieceColor): Square? {
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                val p = board[row][col]
                if (p != null && p.color == color && p.type == PieceType.KING) {
                    return Square(row, col)
                }
            }
        }
        return null
    }

    /** True if [target] is attacked by [attacker]. */
    fun isSquareAttackedBy(target: Square, attacker: PieceColor): Boolean {
        // Pawn attacks
        val pawnDir = if (attacker == PieceColor.WHITE) 1 else -1
        // A white pawn moves toward lower rows, so a white pawn attacking the target sits one row
        // higher in index, at target.row + 1; for black it sits at target.row - 1.
        val pr = target.row + pawnDir
        if (pr in 0..7) {
            for (dc in listOf(-1, 1)) {
                val pc = target.col + dc
                if (pc in 0..7) {
                    val p = board[pr][pc]
                    if (p != null && p.color == attacker && p.type == PieceType.PAWN) return true
                }
            }
        }
        // Searching outward from the target with the piece's own offsets works because every
        // offset list contains the negation of each of its entries, so a knight or king that
        // reaches the target is found at one of these squares.
        for ((dr, dc) in KNIGHT_OFFSETS) {
            val r = target.row + dr
            val c = target.col + dc
            if (r in 0..7 && c in 0..7) {
                val p = board[r][c]
                if (p != null && p.color == attacker && p.type == PieceType.KNIGHT) return true
            }
        }
        for ((dr, dc) in KING_OFFSETS) {
            val r = target.row + dr
            val c = target.col + dc
            if (r in 0..7 && c in 0..7) {
                val p = board[r][c]
                if (p != null && p.color == attacker && p.type == PieceType.KING) return true
            }
        }
        // Each ray stops at the first occupied square: an attacker there counts, and any piece
        // blocks everything behind it.
        for ((dr, dc) in ROOK_DIRS) {
            var r = target.row + dr
            var c = target.col + dc
            while (r in 0..7 && c in 0..7) {
                val p = board[r][c]
                if (p != null) {
                    if (p.color == attacker && (p.type == PieceType.ROOK || p.type == PieceType.QUEEN)) return true
                    break
                }
                r += dr
                c += dc
            }
        }
        for ((dr, dc) in BISHOP_DIRS) {
            var r = target.row + dr
            var c = target.col + dc
            while (r in 0..7 && c in 0..7) {
                val p = board[r][c]
                if (p != null) {
                    if (p.color == attacker && (p.type == PieceType.BISHOP || p.type == PieceType.QUEEN)) return true
                    break
                }
                r += dr
                c += dc
            }
        }
        return false
    }

    fun isInCheck(color: PieceColor = turn): Boolean {
        // A board without a king of this colour is treated as not in check, so kingless positions
        // can still generate and filter moves.
        val king = findKing(color) ?: return false
        return isSquareAttackedBy(king, color.opposite())
    }

    fun generateLegalMoves(): List<ChessMove> {
        // Castling legality through attacked squares is checked during generation, because this
        // filter only tests the king's final square.
        val pseudo = generatePseudoLegalMoves(turn)
        return pseudo.filter { move ->
            val next = applyMoveUnchecked(move)
            // The side to move is read from the receiver, not from next, whose turn has already
            // flipped.
            !next.isInCheck(turn)
        }
    }

    fun legalMovesFrom(square: Square): List<ChessMove> {
        // Stops early when the square is empty or holds an opponent's piece; otherwise every legal
        // move is generated and narrowed to this origin.
        if (pieceAt(square)?.color != turn) return emptyList()
        return generateLegalMoves().filter { it.from == square }
    }

    fun applyUciMove(uci: String): Pair<ChessPosition, ChessMove>? {
        // Returns null when no legal move matches, and otherwise the new position together with
        // the matched move.
        val move = generateLegalMoves().find { it.matchesUci(uci) } ?: return null
        return applyMoveUnchecked(move) to move
    }

    /** Applies [uci] as a legal move if possible; otherwise moves the piece directly without legality checks. */
    fun applyDemoMove(uci: String): ChessPosition = applyUciMove(uci)?.first ?: run {
        // Reached only when the text matched no legal move.
        val u = uci.trim().lowercase()
        if (u.length >= 4) {
            val from = Square.fromAlgebraic(u.substring(0, 2)) ?: return@run this
            val to = Square.fromAlgebraic(u.substring(2, 4)) ?: return@run this
            val piece = pieceAt(from) ?: return@run this
            // This fallback moves the piece and flips the turn but leaves castling rights, the en
            // passant square and both clocks as they were; whatever stood on the destination is
            // overwritten.
            val mutable = board.map { it.toMutableList() }
            mutable[from.row][from.col] = null
            mutable[to.row][to.col] = piece
            copy(board = mutable, turn = turn.opposite())
        } else this
    }

    /**
     * Performs no legality check, so the caller must pass a move obtained from generateLegalMoves
     * or one known to be valid.
     */
    fun applyMove(move: ChessMove): ChessPosition = applyMoveUnchecked(move)

    fun evaluateOutcome(): GameOutcome {
        val legal = generateLegalMoves()
        // Mate and stalemate are decided before the fifty-move and material checks, so a mate
        // delivered on the hundredth halfmove is still reported as mate.
        if (legal.isEmpty()) {
            return if (isInCheck(turn)) {
                if (turn == PieceColor.WHITE) GameOutcome.CHECKMATE_BLACK_WINS else GameOutcome.CHECKMATE_WHITE_WINS
            } else {
                GameOutcome.STALEMATE
            }
        }
        // The clock counts halfmoves, so 100 means fifty moves by each side with no pawn move or
        // capture.
        if (halfmoveClock >= 100) return GameOutcome.DRAW_FIFTY_MOVE
        if (isInsufficientMaterial()) return GameOutcome.DRAW_INSUFFICIENT_MATERIAL
        return GameOutcome.IN_PROGRESS
    }

    /**
     * Kings are excluded from the count; bare kings, or kings plus a single knight or bishop,
     * count as insufficient, and any other material does not.
     */
    private fun isInsufficientMaterial(): Boolean {
        val pieces = mutableListOf<ChessPiece>()
        for (row in 0 until 8) for (col in 0 until 8) {
            val p = board[row][col] ?: continue
            if (p.type != PieceType.KING) pieces.add(p)
        }
        if (pieces.isEmpty()) return true
        if (pieces.size == 1 && (pieces[0].type == PieceType.KNIGHT || pieces[0].type == PieceType.BISHOP)) return true
        return false
    }

    /**
     * Moves are pseudo-legal: they obey piece movement and blocking but may leave the mover's own
     * king attacked.
     */
    private fun generatePseudoLegalMoves(color: PieceColor): List<ChessMove> {
        val moves = mutableListOf<ChessMove>()
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                val piece = board[row][col] ?: continue
                if (piece.color != color) continue
                val from = Square(row, col)
                when (piece.type) {
                    PieceType.PAWN -> addPawnMoves(from, color, moves)
                    PieceType.KNIGHT -> addStepMoves(from, color, KNIGHT_OFFSETS, moves)
                    PieceType.BISHOP -> addSlidingMoves(from, color, BISHOP_DIRS, moves)
                    PieceType.ROOK -> addSlidingMoves(from, color, ROOK_DIRS, moves)
                    PieceType.QUEEN -> {
                        addSlidingMoves(from, color, ROOK_DIRS, moves)
                        addSlidingMoves(from, color, BISHOP_DIRS, moves)
                    }
                    PieceType.KING -> {
                        addStepMoves(from, color, KING_OFFSETS, moves)
                        addCastlingMoves(from, color, moves)
                    }
                }
            }
        }
        return moves
    }

    private fun addPawnMoves(from: Square, color: PieceColor, moves: MutableList<ChessMove>) {
        // White pawns start on row 6, advance toward row 0 and promote there; black mirrors this
        // from row 1 toward row 7.
        val dir = if (color == PieceColor.WHITE) -1 else 1
        val startRow = if (color == PieceColor.WHITE) 6 else 1
        val promoRow = if (color == PieceColor.WHITE) 0 else 7

        val oneRow = from.row + dir
        if (oneRow in 0..7 && board[oneRow][from.col] == null) {
            val to = Square(oneRow, from.col)
            // Every promotion is generated as a queen promotion, for pushes as well as captures.
            if (oneRow == promoRow) {
                moves.add(ChessMove(from, to, promotion = PieceType.QUEEN))
            } else {
                moves.add(ChessMove(from, to))
                // The double step is nested under the empty single-step square, so a blocked pawn
                // cannot jump; from row 6 or row 1 twoRow is 4 or 3 and always on the board.
                val twoRow = from.row + dir * 2
                if (from.row == startRow && board[twoRow][from.col] == null) {
                    moves.add(ChessMove(from, Square(twoRow, from.col)))
                }
            }
        }

        for (dc in listOf(-1, 1)) {
            val nc = from.col + dc
            if (oneRow !in 0..7 || nc !in 0..7) continue
            val target = Square(oneRow, nc)
            val captured = board[oneRow][nc]
            if (captured != null && captured.color != color) {
                if (oneRow == promoRow) {
                    moves.add(ChessMove(from, target, promotion = PieceType.QUEEN, capturedPiece = captured))
                } else {
                    moves.add(ChessMove(from, target, capturedPiece = captured))
                }
            } else if (enPassantTarget != null && target == enPassantTarget) {
                val epPawn = board[from.row][nc]
                if (epPawn != null && epPawn.color != color && epPawn.type == PieceType.PAWN) {
                    moves.add(ChessMove(from, target, isEnPassant = true, capturedPiece = epPawn))
                }
            }
        }
    }

    private fun addStepMoves(
        from: Square,
        color: PieceColor,
        offsets: List<Pair<Int, Int>>,
        moves: MutableList<ChessMove>,
    ) {
        for ((dr, dc) in offsets) {
            val r = from.row + dr
            val c = from.col + dc
            if (r !in 0..7 || c !in 0..7) continue
            val target = board[r][c]
            // Empty squares and enemy-occupied squares are both valid destinations; capturedPiece
            // is null for the former.
            if (target == null || target.color != color) {
                moves.add(ChessMove(from, Square(r, c), capturedPiece = target))
            }
        }
    }

    private fun addSlidingMoves(
        from: Square,
        color: PieceColor,
        dirs: List<Pair<Int, Int>>,
        moves: MutableList<ChessMove>,
    ) {
        for ((dr, dc) in dirs) {
            var r = from.row + dr
            var c = from.col + dc
            // Each ray adds empty squares until the first piece, adds that square only if it is an
            // enemy, and then stops.
            while (r in 0..7 && c in 0..7) {
                val target = board[r][c]
                if (target == null) {
                    moves.add(ChessMove(from, Square(r, c)))
                } else {
                    if (target.color != color) {
                        moves.add(ChessMove(from, Square(r, c), capturedPiece = target))
                    }
                    break
                }
                r += dr
                c += dc
            }
        }
    }

    private fun addCastlingMoves(from: Square, color: PieceColor, moves: MutableList<ChessMove>) {
        // The king must stand on its home square, row 7 column 4 for white or row 0 column 4 for
        // black, and must not be in check.
        val row = if (color == PieceColor.WHITE) 7 else 0
        if (from.row != row || from.col != 4) return
        val opp = color.opposite()
        if (isSquareAttackedBy(from, opp)) return

        val canKs = if (color == PieceColor.WHITE) castling.whiteKingside else castling.blackKingside
        if (canKs) {
            // Besides the rights flag, the rook must actually stand on its corner, because rights
            // read from FEN may not match the board.
            if (board[row][5] == null && board[row][6] == null &&
                board[row][7]?.type == PieceType.ROOK && board[row][7]?.color == color
            ) {
                if (!isSquareAttackedBy(Square(row, 5), opp) && !isSquareAttackedBy(Square(row, 6), opp)) {
                    moves.add(ChessMove(from, Square(row, 6), isCastleKingside = true))
                }
            }
        }
        val canQs = if (color == PieceColor.WHITE) castling.whiteQueenside else castling.blackQueenside
        if (canQs) {
            if (board[row][1] == null && board[row][2] == null && board[row][3] == null &&
                board[row][0]?.type == PieceType.ROOK && board[row][0]?.color == color
            ) {
                // Queenside requires columns 1 to 3 to be empty but only columns 3 and 2, the
                // squares the king crosses and lands on, to be free of attack.
                if (!isSquareAttackedBy(Square(row, 3), opp) && !isSquareAttackedBy(Square(row, 2), opp)) {
                    moves.add(ChessMove(from, Square(row, 2), isCastleQueenside = true))
                }
            }
        }
    }

    private fun applyMoveUnchecked(move: ChessMove): ChessPosition {
        val newBoard = board.map { it.toMutableList() }
        // An empty origin square returns the receiver unchanged, turn included.
        val movingPiece = newBoard[move.from.row][move.from.col] ?: return this
        val captured = newBoard[move.to.row][move.to.col]
        newBoard[move.from.row][move.from.col] = null

        val placed = move.promotion?.let { ChessPiece(it, movingPiece.color) } ?: movingPiece
        newBoard[move.to.row][move.to.col] = placed

        // The captured pawn sits on the mover's original row and the destination column, not on
        // the destination square itself.
        if (move.isEnPassant) {
            newBoard[move.from.row][move.to.col] = null
        }

        // The king has already been placed by the generic step; only the rook still needs to move,
        // from column 7 to 5 or from column 0 to 3.
        if (move.isCastleKingside) {
            val row = move.from.row
            newBoard[row][5] = newBoard[row][7]
            newBoard[row][7] = null
        } else if (move.isCastleQueenside) {
            val row = move.from.row
            newBoard[row][3] = newBoard[row][0]
            newBoard[row][0] = null
        }

        var newCastling = castling
        if (movingPiece.type == PieceType.KING) {
            newCastling = if (movingPiece.color == PieceColor.WHITE) {
                newCastling.copy(whiteKingside = false, whiteQueenside = false)
            } else {
                newCastling.copy(blackKingside = false, blackQueenside = false)
            }
        }
        // Any move from or onto a corner clears that corner's right, which covers both a rook
        // leaving home and a rook being captured there.
        if (move.from == Square(7, 0) || move.to == Square(7, 0)) {
            newCastling = newCastling.copy(whiteQueenside = false)
        }
        if (move.from == Square(7, 7) || move.to == Square(7, 7)) {
            newCastling = newCastling.copy(whiteKingside = false)
        }
        if (move.from == Square(0, 0) || move.to == Square(0, 0)) {
            newCastling = newCastling.copy(blackQueenside = false)
        }
        if (move.from == Square(0, 7) || move.to == Square(0, 7)) {
            newCastling = newCastling.copy(blackKingside = false)
        }

        // The en passant square is the midpoint of a double step, for example (6,4) to (4,4) gives
        // (5,4); it is set after every double step and cleared after any other move.
        val newEp = if (movingPiece.type == PieceType.PAWN && kotlin.math.abs(move.to.row - move.from.row) == 2) {
            Square((move.from.row + move.to.row) / 2, move.from.col)
        } else {
            null
        }

        // The clock resets on any pawn move or capture and otherwise counts up by one.
        val halfmove = if (movingPiece.type == PieceType.PAWN || captured != null || move.isEnPassant) {
            0
        } else {
            halfmoveClock + 1
        }
        // The full move number rises only after black has moved.
        val fullmove = if (turn == PieceColor.BLACK) fullmoveNumber + 1 else fullmoveNumber

        return ChessPosition(
            board = newBoard,
            turn = turn.opposite(),
            castling = newCastling,
            enPassantTarget = newEp,
            halfmoveClock = halfmove,
            fullmoveNumber = fullmove,
        )
    }

    fun toFen(): String {
        // Row 0 is written first, and runs of empty squares are compressed into digits: two
        // empties, a piece, then five empties gives "2P5".
        val boardPart = board.joinToString("/") { row ->
            buildString {
                var empty = 0
                for (piece in row) {
                    if (piece == null) {
                        empty++
                    } else {
                        if (empty > 0) {
                            append(empty)
                            empty = 0
                        }
                        append(piece.toFenChar())
                    }
                }
                if (empty > 0) append(empty)
            }
        }
        val turnPart = if (turn == PieceColor.WHITE) "w" else "b"
        val epPart = enPassantTarget?.toAlgebraic() ?: "-"
        return "$boardPart $turnPart ${castling.toFen()} $epPart $halfmoveClock $fullmoveNumber"
    }

    companion object {
        const val INITIAL_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

        private val KNIGHT_OFFSETS = listOf(
            -2 to -1, -2 to 1, -1 to -2, -1 to 2,
            1 to -2, 1 to 2, 2 to -1, 2 to 1,
        )
        private val KING_OFFSETS = listOf(
            -1 to -1, -1 to 0, -1 to 1,
            0 to -1, 0 to 1,
            1 to -1, 1 to 0, 1 to 1,
        )
        private val ROOK_DIRS = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)
        private val BISHOP_DIRS = listOf(-1 to -1, -1 to 1, 1 to -1, 1 to 1)

        /**
         * INITIAL_FEN has eight rows, so parsing it never reaches the fallback that calls
         * initial() again.
         */
        fun initial(): ChessPosition = fromFen(INITIAL_FEN)

        fun fromFen(fen: String): ChessPosition {
            val parts = fen.trim().split(Regex("\\s+"))
            if (parts.isEmpty()) return initial()
            val fenRows = parts[0].split("/")
            // Any placement field that does not have exactly eight slash-separated rows yields the
            // starting position instead of a partial board.
            if (fenRows.size != 8) return initial()

            val board = fenRows.map { rowStr ->
                val row = MutableList<ChessPiece?>(8) { null }
                var col = 0
                for (c in rowStr) {
                    if (c.isDigit()) {
                        // A digit skips that many columns; squares never reached, and characters
                        // after column 7, stay empty.
                        col += c - '0'
                    } else {
                        if (col < 8) {
                            row[col] = ChessPiece.fromFenChar(c)
                            col++
                        }
                    }
                }
                row.toList()
            }

            // Only "b", in either case, gives black to move; a missing or unrecognised field gives
            // white.
            val turn = if (parts.getOrNull(1)?.equals("b", ignoreCase = true) == true) {
                PieceColor.BLACK
            } else {
                PieceColor.WHITE
            }
            // A missing field or "-" clears every right; otherwise each letter is checked
            // independently and any other characters are ignored.
            val castling = parts.getOrNull(2).orEmpty().let { rights ->
                if (rights == "-" || rights.isEmpty()) {
                    CastlingRights(false, false, false, false)
                } else {
                    CastlingRights(
                        whiteKingside = rights.contains('K'),
                        whiteQueenside = rights.contains('Q'),
                        blackKingside = rights.contains('k'),
                        blackQueenside = rights.contains('q'),
                    )
                }
            }
            // A "-" gives no en passant square, while any other text is parsed with fromAlgebraic.
            val ep = parts.getOrNull(3)?.let { if (it == "-") null else Square.fromAlgebraic(it) }
            // Missing or non-numeric clock fields fall back to 0 and 1, the values of a new game.
            val halfmove = parts.getOrNull(4)?.toIntOrNull() ?: 0
            val fullmove = parts.getOrNull(5)?.toIntOrNull() ?: 1

            return ChessPosition(board, turn, castling, ep, halfmove, fullmove)
        }
    }
}

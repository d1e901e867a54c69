/*
 * Draws an 8x8 chess board in Compose from a ChessPosition and caller-supplied highlight state.
 * ChessBoardView maps each on-screen cell to a board Square, flipping both axes when asked, and
 * stacks the tile colour, overlays, coordinate labels, the piece and legal-move markers in that
 * cell. After the grid it draws any arrows on one Canvas over the whole board. ChessPieceGlyph
 * draws each occupied square's piece from Unicode chess glyphs. Clicks report the board Square
 * rather than the screen cell, so callers never see the flip.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chess.ChessPiece
import com.example.chess.ChessPosition
import com.example.chess.PieceColor
import com.example.chess.PieceType
import com.example.chess.Square
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// ---------------------------------------------------------------------------
// Board palette.
// ---------------------------------------------------------------------------

private val BoardLightSquare = Color(0xFFEEEED2)
private val BoardDarkSquare = Color(0xFF769656)
private val BoardFrameColor = Color(0xFF2B3A2E)
/**
 * The overlay colours have alpha below full, so the tile colour and any overlay underneath still
 * show through when several apply to one square.
 */
private val SelectedSquareOverlay = Color(0xB8F59E0B)
private val LastMoveOverlay = Color(0x8CFACC15)
private val CheckDangerOverlay = Color(0xCCEF4444)
private val LegalDotColor = Color(0xCC10B981)
private val LegalCaptureRingColor = Color(0xDD059669)

/**
 * Fully data-driven chess board renderer. Draws squares, coordinates, the
 * selected / last-move / legal-target / hovered / check-danger overlays,
 * arrows and algebraic coordinates — every square is addressed through
 * [Square.toAlgebraic] for testing.
 */
@Composable
fun ChessBoardView(
    position: ChessPosition,
    selected: Square? = null,
    hovered: Square? = null,
    legalTargets: Set<Square> = emptySet(),
    lastMoveFrom: Square? = null,
    lastMoveTo: Square? = null,
    arrows: List<BoardArrow> = emptyList(),
    interactive: Boolean = true,
    flipped: Boolean = false,
    onSquareClick: (Square) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The check highlight is computed only for the side to move; when that side is not in check,
    // this is null and no square gets the red overlay.
    val checkedKingSquare = if (position.isInCheck(position.turn)) position.findKing(position.turn) else null
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .testTag("chess_board"),
        shape = RoundedCornerShape(18.dp),
        color = BoardFrameColor,
        shadowElevation = 6.dp,
        border = BorderStroke(2.5.dp, Color(0xFF1F2A21))
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(6.dp)
                .clip(RoundedCornerShape(12.dp))
        ) {
            // Each cell takes an eighth of the padded width. For example, a 320.dp width gives
            // 40.dp cells, a 26.4 sp glyph (40 × 0.66, within 22..44) and 8.8 sp coordinates (40 ×
            // 0.22, within 8.5..12).
            val cellPx = maxWidth / 8f
            // The clamps keep glyphs readable on very small boards and stop them overflowing the
            // cell on large ones.
            val glyphSizeSp = (cellPx.value * 0.66f).coerceIn(22f, 44f).sp
            val coordSizeSp = (cellPx.value * 0.22f).coerceIn(8.5f, 12f).sp

            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                // Board rows (displayRow 0 = top of screen). With flipped == true,
                // the black side faces the player (row index 7 = rank 1 on top).
                for (displayRow in 0 until 8) {
                    // Display row 0 is board row 0 when unflipped and board row 7 when flipped, so
                    // flipping turns the board upside down without changing any Square the caller
                    // passes or receives.
                    val r = if (flipped) 7 - displayRow else displayRow
                    Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        for (displayCol in 0 until 8) {
                            // Columns are mirrored together with rows, so a flipped board is
                            // rotated 180 degrees rather than mirrored along one axis.
                            val c = if (flipped) 7 - displayCol else displayCol
                            val square = Square(r, c)
                            // Square (0,0) is light; since row 0 is labelled rank 8 and column 0
                            // is file a, this puts a light square at a8 and h1.
                            val light = (r + c) % 2 == 0
                            val tileColor = if (light) BoardLightSquare else BoardDarkSquare
                            // Labels use the opposite square colour so they contrast with the tile
                            // they sit on.
                            val coordColor = if (light) BoardDarkSquare else BoardLightSquare
                            val piece = position.pieceAt(square)

                            val isSelected = selected == square
                            val isHovered = hovered == square
                            // Both ends of the last move get the same overlay; if both are null,
                            // no square matches.
                            val isLastMove = lastMoveFrom == square || lastMoveTo == square
                            val isCheckSquare = checkedKingSquare == square
                            val isLegalTarget = square in legalTargets

                            // Box children paint in declaration order, later ones on top: last
                            // move, selection, hover, check, labels, piece, then the legal-target
                            // marker.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .background(tileColor)
                                    .then(
                                        if (interactive) Modifier.clickable { onSquareClick(square) } else Modifier
                                    )
                                    .testTag("chess_sq_${square.toAlgebraic()}"),
                                contentAlignment = Alignment.Center
                            ) {
                                if (isLastMove) {
                                    Box(Modifier.fillMaxSize().background(LastMoveOverlay))
                                }
                                if (isSelected) {
                                    Box(Modifier.fillMaxSize().background(SelectedSquareOverlay))
                                }
                                if (isHovered) {
                                    // Hover draws a translucent fill plus an outline whose width
                                    // is 12% of the cell's smaller side.
                                    Canvas(Modifier.fillMaxSize()) {
                                        drawRect(Color(0x66F59E0B))
                                        drawRect(
                                            color = Color(0xFFFFB703),
                                            style = Stroke(width = size.minDimension * 0.12f)
                                        )
                                    }
                                }
                                // The check overlay is declared after the selection and hover
                                // layers, so a selected king in check shows red on top of them.
                                if (isCheckSquare) {
                                    Box(Modifier.fillMaxSize().background(CheckDangerOverlay))
                                }

                                // Coordinate labels hugging the edges.
                                if (displayCol == 0) {
                                    // Rank labels go on the leftmost on-screen column in either
                                    // orientation, showing 8 - r; board row 0 reads "8", and on a
                                    // flipped board the left column shows ranks 1 to 8 from top to
                                    // bottom.
                                    Text(
                                        text = (8 - r).toString(),
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .padding(start = 2.dp, top = 1.dp),
                                        color = if (isCheckSquare) Color.White else coordColor,
                                        fontSize = coordSizeSp,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                }
                                // File letters go on the bottom on-screen row; when flipped they
                                // run h to a from left to right.
                                if (displayRow == 7) {
                                    // The letter is offset from 'a' by the board column, so c = 2
                                    // gives "c".
                                    val fileLabel = ('a' + c).toString()
                                    Text(
                                        text = fileLabel,
                                        modifier = Modifier
                                            .align(Alignment.BottomEnd)
                                            .padding(end = 2.dp, bottom = 1.dp),
                                        color = if (isCheckSquare) Color.White else coordColor,
                                        fontSize = coordSizeSp,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                }

                                if (piece != null) {
                                    // The size is passed as a plain Float and turned back into sp
                                    // inside the glyph composable.
                                    ChessPieceGlyph(piece = piece, sizeSp = glyphSizeSp.value)
                                }

                                // An empty target gets a centred dot; an occupied target gets a
                                // ring around the piece, marking a capture.
                                if (isLegalTarget) {
                                    if (piece == null) {
                                        // With 40.dp cells, the dot is 13.6.dp wide.
                                        Box(
                                            Modifier
                                                .size(cellPx * 0.34f)
                                                .clip(CircleShape)
                                                .background(LegalDotColor)
                                        )
                                    } else {
                                        Canvas(Modifier.fillMaxSize()) {
                                            // The ring's radius is 44% of the cell's smaller side
                                            // and its stroke is 11%, so it stays inside the cell's
                                            // edges.
                                            drawCircle(
                                                color = LegalCaptureRingColor,
                                                radius = size.minDimension * 0.44f,
                                                style = Stroke(width = size.minDimension * 0.11f)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // This Canvas is declared after the Column in the same constrained box, so arrows
            // paint over every square and its piece, in list order.
            if (arrows.isNotEmpty()) {
                Canvas(Modifier.fillMaxSize()) {
                    // The cell size is recomputed in pixels from the Canvas size, which matches
                    // the padded grid area.
                    val cw = size.width / 8f
                    val ch = size.height / 8f
                    arrows.forEach { arrow ->
                        val fromDx = (if (flipped) 7 - arrow.from.col else arrow.from.col)
                        // Arrow endpoints are mirrored on both axes exactly as the grid's rows and
                        // columns are.
                        val fromDy = (if (flipped) 7 - arrow.from.row else arrow.from.row)
                        val toDx = (if (flipped) 7 - arrow.to.col else arrow.to.col)
                        val toDy = (if (flipped) 7 - arrow.to.row else arrow.to.row)
                        // Arrows start and end at cell centres. For example, column 4, row 6 with
                        // 40 px cells gives (180, 260).
                        val start = Offset((fromDx + 0.5f) * cw, (fromDy + 0.5f) * ch)
                        val end = Offset((toDx + 0.5f) * cw, (toDy + 0.5f) * ch)
                        val dx = end.x - start.x
                        val dy = end.y - start.y
                        // When from equals to, dx and dy are both 0 and atan2 returns 0, so the
                        // head is drawn at the cell centre pointing toward +x.
                        val angle = atan2(dy.toDouble(), dx.toDouble())
                        val headLen = cw * 0.38f
                        // The shaft stops 72% of the head length short of the tip, inside the head
                        // triangle. The head's base lies about 88% of the head length back, and
                        // the round cap of a 0.17-cell-wide stroke still ends inside the triangle.
                        val lineEnd = Offset(
                            end.x - (cos(angle) * (headLen * 0.72f)).toFloat(),
                            end.y - (sin(angle) * (headLen * 0.72f)).toFloat()
                        )
                        // Every arrow is drawn at 0.86 alpha whatever alpha its own colour had,
                        // and the shaft and head share this colour.
                        val suppressed = arrow.color.copy(alpha = 0.86f)
                        drawLine(
                            color = suppressed,
                            start = start,
                            end = lineEnd,
                            strokeWidth = cw * 0.17f,
                            cap = StrokeCap.Round
                        )
                        // The two base corners lie one head length back from the tip, 28 degrees
                        // either side of the reversed direction, which makes a 56-degree
                        // arrowhead.
                        val p1 = Offset(end.x - (cos(angle - Math.toRadians(28.0)) * headLen).toFloat(), end.y - (sin(angle - Math.toRadians(28.0)) * headLen).toFloat())
                        val p2 = Offset(end.x - (cos(angle + Math.toRadians(28.0)) * headLen).toFloat(), end.y - (sin(angle + Math.toRadians(28.0)) * headLen).toFloat())
                        val path = Path().apply {
                            moveTo(end.x, end.y)
                            lineTo(p1.x, p1.y)
                            lineTo(p2.x, p2.y)
                            close()
                        }
                        drawPath(path, suppressed)
                    }
                }
            }
        }
    }
}

/**
 * Chess pieces rendered from the Unicode chess code points, with a subtle
 * drop shadow. White pieces are a light filled glyph under a dark outline glyph.
 */
@Composable
private fun ChessPieceGlyph(piece: ChessPiece, sizeSp: Float) {
    // These are the outline-style chess code points; the solid ones follow.
    val whiteGlyph = when (piece.type) {
        PieceType.KING -> "\u2654"
        PieceType.QUEEN -> "\u2655"
        PieceType.ROOK -> "\u2656"
        PieceType.BISHOP -> "\u2657"
        PieceType.KNIGHT -> "\u2658"
        PieceType.PAWN -> "\u2659"
    }
    val blackGlyph = when (piece.type) {
        PieceType.KING -> "\u265A"
        PieceType.QUEEN -> "\u265B"
        PieceType.ROOK -> "\u265C"
        PieceType.BISHOP -> "\u265D"
        PieceType.KNIGHT -> "\u265E"
        PieceType.PAWN -> "\u265F"
    }
    val isWhite = piece.color == PieceColor.WHITE
    Box(contentAlignment = Alignment.Center) {
        // A white piece is two glyphs centred in the same Box. The solid glyph painted near-white
        // forms the body and casts the dark drop shadow, and the outline glyph drawn on top in
        // dark grey gives the edges.
        if (isWhite) {
            Text(
                text = blackGlyph,
                style = TextStyle(
                    color = Color(0xFFFFFDF7),
                    fontSize = sizeSp.sp,
                    shadow = Shadow(
                        color = Color(0x99111827),
                        offset = Offset(0f, 1.5f),
                        blurRadius = 3f
                    )
                )
            )
            // Declared second, so the outline paints over the light fill.
            Text(
                text = whiteGlyph,
                style = TextStyle(
                    color = Color(0xFF1F2937),
                    fontSize = sizeSp.sp
                )
            )
        } else {
            // A black piece is a single dark solid glyph, with a faint light shadow that helps it
            // stand out on the dark squares.
            Text(
                text = blackGlyph,
                style = TextStyle(
                    color = Color(0xFF111827),
                    fontSize = sizeSp.sp,
                    shadow = Shadow(
                        color = Color(0x66FFFFFF),
                        offset = Offset(0f, 1f),
                        blurRadius = 2f
                    )
                )
            )
        }
    }
}

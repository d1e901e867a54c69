/*
 * Holds the two side colors, and opposite() swaps WHITE and BLACK.
 */
package com.example.chess

enum class PieceColor {
    WHITE,
    BLACK;

    fun opposite(): PieceColor = if (this == WHITE) BLACK else WHITE
}

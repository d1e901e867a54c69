/*
 * Holds the two hint levels as bare constants, with no data of their own.
 */
package com.example.chess

/** Двостепен систем на хинтови. */
enum class ChessHintTier {
    SMALL_PIECE,

    GRANDMASTER_MOVE
}

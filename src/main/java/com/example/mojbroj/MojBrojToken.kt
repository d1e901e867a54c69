/*
 * A token is either a tile, by index and value, or an operator symbol.
 */
package com.example.mojbroj

sealed interface MojBrojToken {
    data class NumberTile(val tileIndex: Int, val value: Int) : MojBrojToken
    data class Operator(val symbol: String) : MojBrojToken
}

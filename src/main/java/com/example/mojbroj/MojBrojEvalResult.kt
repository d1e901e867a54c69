/*
 * An evaluation yields either an integer value or a Cyrillic error message.
 */
package com.example.mojbroj

sealed interface MojBrojEvalResult {
    data class Valid(val value: Int) : MojBrojEvalResult
    data class Invalid(val messageCyrillic: String) : MojBrojEvalResult
}

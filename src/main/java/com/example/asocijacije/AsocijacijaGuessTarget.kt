/*
 * A guess targets either one column, by index, or the final solution.
 */
package com.example.asocijacije

sealed class AsocijacijaGuessTarget {
    data class Column(val columnIndex: Int) : AsocijacijaGuessTarget()
    data object FinalSolution : AsocijacijaGuessTarget()
}

/*
 * One clue column: label, terms, solution and optional alternative answers.
 */
package com.example.asocijacije

data class AsocijacijaColumn(
    val labelCyrillic: String,
    val terms: List<String>,
    val solution: String,
    val acceptedAliases: List<String> = emptyList(),
)

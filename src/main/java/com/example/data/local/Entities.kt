/*
 * Provides helpers for answer-option text and stored JSON lists: stripping a leading letter label,
 * mapping answer letters to indices, and encoding or leniently decoding string and integer lists
 * with org.json.
 */
package com.example.data.local

import kotlin.text.Regex

/**
 * Matches a leading single-letter answer-option label such as "а) " or "Б. ".
 */
private val OPTION_PREFIX_REGEX = Regex("^\\s*[A-Za-z\u0410-\u0428\u0430-\u0448][\\)\\.]\\s+")
/**
 * Trims both before and after removing the label, so "  Б. Београд " becomes "Београд". Text
 * without a label is only trimmed.
 */
fun stripOptionPrefix(raw: String): String = raw.trim().replaceFirst(OPTION_PREFIX_REGEX, "").trim()

/**
 * Converts a single-letter answer token (Latin A–E, V, G or Cyrillic А–Д) into a 0-based
 * option index. Returns `null` when [token] isn't a recognizable answer letter.
 */
internal fun letterToOptionIndex(token: String): Int? = when (token.uppercase().trimEnd(')', '.')) {
    "A", "А" -> 0
    "B", "Б" -> 1
    "C", "В", "V" -> 2
    "D", "Г", "G" -> 3
    "E", "Д" -> 4
    else -> null
}

fun encodeJsonStringList(items: List<String>): String = org.json.JSONArray().apply {
    items.forEach { put(it) }
}.toString()

fun encodeJsonIntList(items: List<Int>): String = org.json.JSONArray().apply {
    items.forEach { put(it) }
}.toString()

fun parseJsonStringList(json: String): List<String> {
    if (json.isBlank()) return emptyList()
    // Malformed JSON returns an empty list instead of throwing, and so does blank input.
    return try {
        val array = org.json.JSONArray(json)
        // Keeps one entry per array slot, so the indices match the JSON array. Slots with no value
        // become empty strings.
        MutableList(array.length()) { index -> array.optString(index, "") }
    } catch (_: Exception) {
        emptyList()
    }
}

fun parseJsonIntList(json: String): List<Int> {
    if (json.isBlank()) return emptyList()
    return try {
        val array = org.json.JSONArray(json)
        buildList {
            for (index in 0 until array.length()) {
                // Numbers are truncated by toInt, so 2.9 becomes 2. Numeric strings are trimmed
                // and parsed, and anything else is skipped, so the result can be shorter than the
                // array.
                when (val value = array.opt(index)) {
                    is Number -> add(value.toInt())
                    is String -> value.trim().toIntOrNull()?.let(::add)
                    else -> Unit
                }
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
}

/*
 * Holds one quiz question whose options and answers are kept as JSON text and parsed into lists on
 * each call. parsedCorrectIndices tries stored indices first, then numeric answers for
 * click-element questions, then matches answer text against option labels. progressKey prefers
 * remoteId over the local id.
 */
package com.example.data.local

import com.example.util.SerbianScript

data class QuizQuestionEntity(
    val id: Long = 0,
    val topicId: String,
    val section: String,
    val type: String,
    val prompt: String,
    val optionsJson: String, // array of strings
    val correctAnswersJson: String, // array of strings
    val hint: String,
    val explanation: String,
    val difficulty: Int = 1,
    val points: Int = 15,
    val timesSolved: Int = 0,
    val lastResult: String? = null,
    val isApproved: Boolean = true,
    val remoteId: String? = null,
    val correctIndicesJson: String = "[]",
    val audioUrl: String? = null,
    val seqId: Long = 0L
) {
    fun parsedOptions(): List<String> {
        val raw = parseJsonStringList(optionsJson)
        return raw.map { stripOptionPrefix(it) }
    }

    fun parsedCorrectAnswers(): List<String> = parseJsonStringList(correctAnswersJson)

    /** Tacni indeksi opcija; ako nisu zadati, izvode se iz tacnih odgovora. */
    fun parsedCorrectIndices(): List<Int> {
        val opts = parseJsonStringList(optionsJson)
        val fromIndices = parseJsonIntList(correctIndicesJson)
            .filter { it in opts.indices }
        // Stored indices win once any survive the range filter, so "[0,9]" with three options
        // yields [0].
        if (fromIndices.isNotEmpty()) return fromIndices.distinct()

        val answers = parsedCorrectAnswers()
        if (answers.isEmpty() || opts.isEmpty()) return emptyList()

        val digitsOnly = answers.mapNotNull { it.trim().toIntOrNull() }
            .filter { it in opts.indices }
        // Numeric answers count as indices only if every answer parsed and is in range, and only
        // for CLICK_ELEMENT; ["1","5"] with three options falls through.
        if (digitsOnly.size == answers.size &&
            QuestionType.fromKey(type) == QuestionType.CLICK_ELEMENT) {
            return digitsOnly.distinct()
        }

        val optLabels = opts.map { stripOptionPrefix(it) }
        val out = mutableListOf<Int>()
        for (a in answers) {
            val needle = stripOptionPrefix(a)
            val needleRelaxed = SerbianScript.normalizeRelaxed(needle)
            // Tries a case-insensitive match first, then equal normalizeRelaxed forms; a blank
            // relaxed needle skips the second test.
            val idx = optLabels.indexOfFirst {
                it.equals(needle, ignoreCase = true) ||
                        (needleRelaxed.isNotBlank() && SerbianScript.normalizeRelaxed(it) == needleRelaxed)
            }
            if (idx >= 0) {
                out.add(idx)
            } else {
                // Unmatched answers are tried through letterToOptionIndex, kept only when in
                // range, otherwise dropped.
                letterToOptionIndex(a.trim())?.takeIf { it in opts.indices }?.let(out::add)
            }
        }
        return out.distinct()
    }

    /**
     * Null or blank remoteId gives "local_" plus the row id, e.g. "local_42".
     */
    fun progressKey(): String = remoteId?.takeIf { it.isNotBlank() } ?: "local_${id}"
}

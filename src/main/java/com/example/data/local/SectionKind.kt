/*
 * Maps each lesson section to a key, a Cyrillic label and a remote sekcija string, and parses
 * either string back to an entry.
 */
package com.example.data.local

enum class SectionKind(val key: String, val labelCyrillic: String) {
    LEARN("learn", "Научи"),
    QUIZ("quiz", "Провери знање"),
    COMPETITION("competition", "Додатно знање"),
    REMEDIAL("remedial", "Допунска настава");

    fun toSupabaseSekcija(): String = when (this) {
        LEARN -> "nauci"
        QUIZ -> "proveri_znanje"
        COMPETITION -> "dodatno_znanje"
        REMEDIAL -> "dopunska_nastava"
    }

    companion object {
        /**
         * This match ignores case, and any unmatched key falls back to QUIZ, so parsing never
         * fails.
         */
        fun fromKey(key: String): SectionKind =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: QUIZ

        /**
         * Remote names are trimmed and lowercased before matching. Anything else is retried as a
         * local key, so "LEARN" yields LEARN and an unknown value yields QUIZ.
         */
        fun fromSupabaseSekcija(sekcija: String): SectionKind =
            when (sekcija.trim().lowercase()) {
                "nauci" -> LEARN
                "proveri_znanje" -> QUIZ
                "dodatno_znanje" -> COMPETITION
                "dopunska_nastava" -> REMEDIAL
                else -> fromKey(sekcija)
            }
    }
}

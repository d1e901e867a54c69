package com.example.data.local

enum class QuestionType(val key: String) {
    SINGLE_CHOICE("jedan_odgovor"),
    MULTIPLE_CHOICE("vise_odgovora"),
    CLICK_ELEMENT("klik_na_element"),
    TEXT_INPUT("upisivanje");

    companion object {
        /**
         * Matches key ignoring case, so "UPISIVANJE" gives TEXT_INPUT; an unknown or empty key
         * falls back to SINGLE_CHOICE.
         */
        fun fromKey(key: String): QuestionType =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: SINGLE_CHOICE
    }
}

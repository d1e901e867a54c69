/*
 * Serbian text helpers. normalizeRelaxed reduces Cyrillic and Latin spellings of the same words to
 * one plain lowercase Latin form, so that typed answers and stored keys compare equal in either
 * script, with or without diacritics.
 */
package com.example.util

object SerbianScript {

    private val cyrillicToLatin = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'ђ' to "dj", 'е' to "e", 'ж' to "z",
        'з' to "z", 'и' to "i", 'ј' to "j", 'к' to "k", 'л' to "l", 'љ' to "lj", 'м' to "m", 'н' to "n",
        'њ' to "nj", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'ћ' to "c", 'у' to "u",
        'ф' to "f", 'х' to "h", 'ц' to "c", 'ч' to "c", 'џ' to "dz", 'ш' to "s",
        'č' to "c", 'ć' to "c", 'š' to "s", 'ž' to "z", 'đ' to "dj"
    )

    /**
     * Lowercases, writes Cyrillic in Latin without diacritics, drops punctuation other than "-"
     * and "_", and collapses white space: "Предшколска (6-7)!" gives "predskolska 6-7".
     */
    fun normalizeRelaxed(text: String): String = buildString {
        for (c in text.lowercase()) {
            val latin = cyrillicToLatin[c]
            when {
                latin != null -> append(latin)
                c.isLetterOrDigit() || c == '-' || c == '_' -> append(c)
                else -> append(' ')
            }
        }
    }.trim().replace(Regex("\\s+"), " ")
}

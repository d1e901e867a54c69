/*
 * The script the app writes Serbian in. Texts are kept in Cyrillic; tr turns them into Latin
 * letters when the profile asks for Latin, read through LocalScriptMode.
 */
package com.example.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

enum class ScriptMode { CYRILLIC, LATIN }

val LocalScriptMode = compositionLocalOf { ScriptMode.CYRILLIC }

private const val CYRILLIC_LETTERS = "абвгдђежзијклљмнњопрстћуфхцчџш"
private val LATIN_LETTERS = listOf(
    "a", "b", "v", "g", "d", "đ", "e", "ž", "z", "i", "j", "k", "l", "lj", "m", "n", "nj", "o", "p",
    "r", "s", "t", "ć", "u", "f", "h", "c", "č", "dž", "š"
)

/** Serbian Cyrillic to Latin, keeping capitals: "Љубав" becomes "Ljubav". */
fun toLatinScript(text: String): String = buildString {
    for (c in text) {
        val i = CYRILLIC_LETTERS.indexOf(c.lowercaseChar())
        when {
            i < 0 -> append(c)
            c.isUpperCase() -> append(LATIN_LETTERS[i].replaceFirstChar { it.uppercaseChar() })
            else -> append(LATIN_LETTERS[i])
        }
    }
}

@Composable
fun tr(text: String): String = if (LocalScriptMode.current == ScriptMode.LATIN) toLatinScript(text) else text

/** The same as tr(text), for the screens that write it after the text. */
@Composable
@JvmName("trText")
fun String.tr(): String = tr(this)

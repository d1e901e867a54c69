/*
 * Task kinds, each with a key and a Cyrillic badge label with emoji. Free-form keys from Supabase
 * are mapped to a kind through the companion's substring matching.
 */
package com.example.klikercic

import com.example.util.SerbianScript

enum class KlikercicTaskType(
    val key: String,
    val badgeCyrillic: String,
) {
    DODIRNI_SLIKU(
        key = "dodirni_sliku",
        badgeCyrillic = "👆 Додирни слику",
    ),
    IZBACI_ULJEZA(
        key = "izbaci_uljeza",
        badgeCyrillic = "🔎 Избаци уљеза",
    ),
    SPOJ_PAROVE(
        key = "spoj_parove",
        badgeCyrillic = "🔗 Спој парове",
    ),
    PRONADJI_GLAS(
        key = "pronadji_glas",
        badgeCyrillic = "🔤 Пронађи глас",
    ),
    ;

    companion object {
        /**
         * Matches substrings rather than comparing against each key. Checks run in order, so a raw
         * value containing both "uljez" and "glas" maps to IZBACI_ULJEZA. Null becomes "" before
         * normalizing. Anything matching none of the substrings falls back to DODIRNI_SLIKU,
         * including "dodirni_sliku" itself.
         */
        fun fromSupabaseKey(raw: String?): KlikercicTaskType {
            val normalized = SerbianScript.normalizeRelaxed(raw ?: "")
            return when {
                normalized.contains("uljez") -> IZBACI_ULJEZA
                normalized.contains("parov") || normalized.contains("spoj") -> SPOJ_PAROVE
                normalized.contains("glas") || normalized.contains("slov") -> PRONADJI_GLAS
                else -> DODIRNI_SLIKU
            }
        }
    }
}

/*
 * Defines the three age bands, each with its display labels and the key it has in Supabase data,
 * and parses a raw stored value back into a band. Parsing normalizes the input and then tests
 * substring and exact-digit patterns in a fixed order, falling back to the youngest band.
 */
package com.example.klikercic

import com.example.util.SerbianScript

/**
 * The three age bands lessons can be tagged with.
 */
enum class KlikercicAgeGroup(
    val id: String,
    val supabaseKey: String,
    val emoji: String,
    val shortLabelCyrillic: String,
    val fullLabelCyrillic: String
) {
    YOUNG_3_4(
        id = "young_3_4",
        supabaseKey = "mladja",
        emoji = "🐣",
        shortLabelCyrillic = "3–4 год",
        fullLabelCyrillic = "🐣 Млађа (3–4 год)"
    ),
    MIDDLE_4_6(
        id = "middle_4_6",
        supabaseKey = "srednja",
        emoji = "🧸",
        shortLabelCyrillic = "4–6 год",
        fullLabelCyrillic = "🧸 Средња/Старија (4–6 год)"
    ),
    PRESCHOOL_6_7(
        id = "preschool_6_7",
        supabaseKey = "predskolska",
        emoji = "🎒",
        shortLabelCyrillic = "6–7 год",
        fullLabelCyrillic = "🎒 Предшколска (6–7 год)"
    );

    companion object {
        /**
         * Maps a raw `age_group` value from Supabase onto an enum entry, after
         * normalizing it with [SerbianScript.normalizeRelaxed]. Defaults to
         * [YOUNG_3_4] when nothing matches.
         */
        fun fromSupabaseValue(raw: String?): KlikercicAgeGroup {
            // orEmpty() lets a null value go through the same normalization as any other input.
            val key = SerbianScript.normalizeRelaxed(raw.orEmpty())
            // Branches are tried top to bottom, so a key containing both "mlad" and "predskol"
            // resolves to YOUNG_3_4. The digit keys "1", "2" and "3" must match the whole key,
            // while the other patterns may appear anywhere in it; "predskolska" contains
            // "predskol" and gives PRESCHOOL_6_7.
            return when {
                "mlad" in key || "3-4" in key || "3_4" in key || key == "1" || "young" in key -> YOUNG_3_4
                "predskol" in key || "6-7" in key || "6_7" in key || key == "3" || "preschool" in key -> PRESCHOOL_6_7
                "srednj" in key || "starij" in key || "4-6" in key || "4_6" in key || key == "2" || "mid" in key -> MIDDLE_4_6
                else -> YOUNG_3_4
            }
        }
    }
}

/*
 * Fixed set of three top-level sections, each with a string id, Cyrillic full and short labels, a
 * subtitle and an emoji.
 */
package com.example.data.local

/**
 * id is a lowercase string separate from the constant name, so a lookup by a stored id must
 * compare against id, not name.
 */
enum class PlatformHub(
    val id: String,
    val labelCyrillic: String,
    val shortLabelCyrillic: String,
    val subtitleCyrillic: String,
    val emoji: String
) {
    KLIKERCIC(
        id = "klikercic",
        labelCyrillic = "Кликерчић",
        shortLabelCyrillic = "Кликерчић",
        subtitleCyrillic = "Вртић 3–7 год",
        emoji = "🟢"
    ),
    SCHOOL(
        id = "school",
        labelCyrillic = "Основна школа",
        shortLabelCyrillic = "Школа",
        subtitleCyrillic = "1–8. разред",
        emoji = "🎒"
    ),
    SHARPEN_MIND(
        id = "sharpen_mind",
        labelCyrillic = "Изоштри ум",
        shortLabelCyrillic = "Изоштри ум",
        subtitleCyrillic = "Шах, Асоцијације, Мој Број",
        emoji = "♟️"
    )
}

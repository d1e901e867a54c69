/*
 * Lists the selectable avatars with string ids and Cyrillic labels. fromId maps a stored id back
 * to its avatar and returns OWL for any unknown id.
 */
package com.example.data.local

enum class AvatarOption(val id: String, val labelCyrillic: String) {
    KLIKERCIC("klikercic", "Кликерчић"),
    OWL("owl", "Сова"),
    FOX("fox", "Лисица"),
    ROBOT("robot", "Робот"),
    CAT("cat", "Свемирска мачка");

    companion object {
        fun fromId(id: String): AvatarOption =
            entries.firstOrNull { it.id == id } ?: OWL
    }
}

/*
 * Defines five tabs, each with a string id, an emoji and a Cyrillic label.
 */
package com.example.klikercic

enum class KlikercicTab(val id: String, val emoji: String, val labelCyrillic: String) {
    STORIES("stories", "🎧", "Приче"),
    TASKS("tasks", "🎯", "Задаци"),
    ALBUM("album", "📖", "Споменар"),
    DRESS_UP("dress_up", "👑", "Обуци ме"),
    PLAYROOM("playroom", "🎹", "Игротека"),
}

/*
 * Lists the three playroom games, each with an id, an emoji and a Cyrillic label.
 */
package com.example.klikercic

private enum class PlayroomGame(val id: String, val emoji: String, val labelCyrillic: String) {
    PIANO("piano", "🎹", "Клавир"),
    COLORING("coloring", "🎨", "Бојанка"),
    MEMORY("memory", "🃏", "Меморија")
}

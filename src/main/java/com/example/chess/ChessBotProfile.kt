/*
 * Defines the three fixed AI opponents, each pairing an aiLevel from 1 to 3 with Cyrillic display
 * texts, an emoji and the coins and XP it awards. fromId maps a stored id string back to a
 * profile, so a saved choice survives as plain text.
 */
package com.example.chess

/**
 * AI противници по ниво.
 */
enum class ChessBotProfile(
    val id: String,
    val aiLevel: Int,
    val emoji: String,
    val nameCyrillic: String,
    val levelLabelCyrillic: String,
    val descriptionCyrillic: String,
    val rewardCoins: Int,
    val rewardXp: Int
) {
    CHICK_PIONKO(
        id = "chick_pionko",
        aiLevel = 1,
        emoji = "🐣",
        nameCyrillic = "Пилић Пионко",
        levelLabelCyrillic = "Ниво 1 • Почетник",
        descriptionCyrillic = "Игра опуштено и насумично — савршен за прве победе!",
        rewardCoins = 20,
        rewardXp = 30
    ),
    FOX_TACTICIAN(
        id = "fox_tactician",
        aiLevel = 2,
        emoji = "🦊",
        nameCyrillic = "Лија Тактичарка",
        levelLabelCyrillic = "Ниво 2 • Средњи",
        descriptionCyrillic = "Хвата небрањене фигуре и осваја центар табле!",
        rewardCoins = 50,
        rewardXp = 65
    ),
    /**
     * Rewards rise with level: 20 coins and 30 XP, then 50 and 65, then 100 and 120.
     */
    OWL_GRANDMASTER(
        id = "owl_grandmaster",
        aiLevel = 3,
        emoji = "🦉",
        nameCyrillic = "Сова Велемајстор",
        levelLabelCyrillic = "Ниво 3 • Напредни",
        descriptionCyrillic = "Рачуна 2–3 потеза унапред помоћу Minimax стратегије!",
        rewardCoins = 100,
        rewardXp = 120
    );

    /**
     * A null id matches no entry because every id here is non-null, so fromId never returns null.
     */
    companion object {
        /** Непознат id враќа најлесниот противник. */
        fun fromId(id: String?): ChessBotProfile =
            entries.firstOrNull { it.id == id } ?: CHICK_PIONKO
    }
}

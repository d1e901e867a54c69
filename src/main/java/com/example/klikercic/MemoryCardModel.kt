package com.example.klikercic

/**
 * Карта у игри памћења.
 */
private data class MemoryCardModel(
    val id: Int,
    val emoji: String,
)

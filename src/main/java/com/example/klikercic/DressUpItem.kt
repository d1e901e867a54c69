package com.example.klikercic

/** A cosmetic item worn in one slot, bought with marbles. */
data class DressUpItem(
    val id: String,
    val slot: DressUpSlot,
    val emoji: String,
    val nameCyrillic: String,
    val costMarbles: Int
)

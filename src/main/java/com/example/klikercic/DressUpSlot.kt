/*
 * Lists the three slots a dress-up item can be worn in.
 */
package com.example.klikercic

enum class DressUpSlot { HAT, GLASSES, SHOES }

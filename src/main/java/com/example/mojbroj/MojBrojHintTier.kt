/*
 * There are two hint levels: the first step only, or the whole solution.
 */
package com.example.mojbroj

enum class MojBrojHintTier {
    FIRST_STEP,
    FULL_SOLUTION
}

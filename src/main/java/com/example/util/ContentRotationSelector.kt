/*
 * Orders items so the least-seen come first, shuffles within each seen-count tier, and avoids
 * starting with the item opened last.
 */
package com.example.util

import kotlin.random.Random

fun <T> orderUnseenFirstRandom(
    items: List<T>,
    keyOf: (T) -> String,
    seenCountMap: Map<String, Int>,
    lastOpenedKey: String?,
    random: Random = Random.Default,
): List<T> {
    // Zero or one item has nothing to reorder, so the input list itself is returned.
    if (items.size <= 1) return items

    // Missing keys count as 0 and negatives are clamped to 0. The sorted map gives tiers in
    // ascending count, e.g. {a:2, b:0, c:0} gives b and c shuffled, then a.
    val groupedBySeenCount = items.groupBy { item ->
        (seenCountMap[keyOf(item)] ?: 0).coerceAtLeast(0)
    }.toSortedMap()

    val ordered = mutableListOf<T>()
    groupedBySeenCount.forEach { (_, group) ->
        val shuffled = group.shuffled(random).toMutableList()
        // Tiny anti-repeat safety: avoid an immediate repeat of the last opened item when easy to do.
        if (ordered.isEmpty() && !lastOpenedKey.isNullOrBlank() && shuffled.size > 1) {
            val firstKey = keyOf(shuffled.first())
            if (firstKey == lastOpenedKey) {
                val swapIndex = shuffled.indexOfFirst { keyOf(it) != lastOpenedKey }
                if (swapIndex > 0) {
                    // The repeated item moves to the end of its tier. swapIndex is only used to
                    // confirm that another key exists.
                    shuffled.add(shuffled.removeAt(0))
                }
            }
        }
        ordered.addAll(shuffled)
    }
    return ordered
}

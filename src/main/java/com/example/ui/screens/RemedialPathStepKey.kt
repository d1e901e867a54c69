/*
 * A function from row index to value that returns null for every step row.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.RemedialStep

// Content type for each step row: reads the item, but every row shares the null type.
private class RemedialPathStepKey(
    private val items: List<RemedialStep>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws here before null is returned.
        items[index]
        return null
    }
}

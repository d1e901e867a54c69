/*
 * Gives every index of the list a null content type.
 */
package com.example.ui.screens

private class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // No content type; the item is still read so the index is checked
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

/*
 * Turns a key function over index and item into an index-only lookup.
 */
package com.example.ui.screens

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

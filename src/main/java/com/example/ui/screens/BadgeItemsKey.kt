/*
 * Turns a badge list index into that item's key by applying the key function.
 */
package com.example.ui.screens

private class BadgeItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = this.key(items[i])
}

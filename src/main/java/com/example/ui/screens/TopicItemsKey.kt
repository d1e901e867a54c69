/*
 * Turns a lazy-list index into a key by applying key to that item.
 */
package com.example.ui.screens

private class TopicItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = this.key(items[i])
}

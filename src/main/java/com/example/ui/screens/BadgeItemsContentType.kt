/*
 * Resolves a badge list index to its item's content type through the supplied function.
 */
package com.example.ui.screens

private class BadgeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = this.contentType(items[i])
}

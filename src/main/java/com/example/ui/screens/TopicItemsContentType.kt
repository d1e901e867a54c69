/*
 * Returns the content type of the item at a given list index.
 */
package com.example.ui.screens

private class TopicItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = this.contentType(items[i])
}

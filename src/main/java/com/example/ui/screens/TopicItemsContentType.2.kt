/*
 * Returns the content type of the item at a given list index.
 */
package com.example.ui.screens

private class TopicItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

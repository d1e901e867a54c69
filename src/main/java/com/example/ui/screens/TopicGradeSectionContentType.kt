/*
 * Turns a grade section index into that item's content type.
 */
package com.example.ui.screens

private class TopicGradeSectionContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

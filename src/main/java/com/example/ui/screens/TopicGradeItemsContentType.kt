/*
 * Turns a grade list index into that item's content type via contentType.
 */
package com.example.ui.screens

private class TopicGradeItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

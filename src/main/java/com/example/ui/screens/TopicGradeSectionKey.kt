/*
 * Turns a grade section index into that item's key.
 */
package com.example.ui.screens

private class TopicGradeSectionKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a grade list index into the key of that item.
 */
package com.example.ui.screens

private class TopicGradeItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

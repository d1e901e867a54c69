/*
 * Maps a list index to the nullable content type of that item.
 */
package com.example.klikercic

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

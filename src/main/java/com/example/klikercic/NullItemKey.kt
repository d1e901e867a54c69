/*
 * Ignores the given item and always returns null as its key.
 */
package com.example.klikercic

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

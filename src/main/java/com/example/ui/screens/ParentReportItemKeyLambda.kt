/*
 * Adapts a per-item key function into one looked up by list index.
 */
package com.example.ui.screens

class ParentReportItemKeyLambda<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}

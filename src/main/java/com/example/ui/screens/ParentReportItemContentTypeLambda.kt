/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package com.example.ui.screens

class ParentReportItemContentTypeLambda<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

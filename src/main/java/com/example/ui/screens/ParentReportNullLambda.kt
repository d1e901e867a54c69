/*
 * A shared lambda that returns null whatever argument it gets.
 */
package com.example.ui.screens

// Default item key / content type: none
object ParentReportNullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

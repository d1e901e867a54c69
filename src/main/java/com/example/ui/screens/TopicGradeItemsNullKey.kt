/*
 * A single shared instance serves as the grade items' content-type function.
 */
package com.example.ui.screens

// Default content type: every item maps to null.
private object TopicGradeItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

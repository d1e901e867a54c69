/*
 * Shared singleton giving the grade section a null content type per item.
 */
package com.example.ui.screens

// Default content type: every item maps to null.
private object TopicGradeSectionNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

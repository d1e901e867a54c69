/*
 * Supplies a function that returns null for every input, including null.
 */
package com.example.ui.screens

/** Default per-item lambda for lazy list items; yields null for every item. */
private object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? = null
}

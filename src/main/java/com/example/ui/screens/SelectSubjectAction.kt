/*
 * Binds one subject string to a callback, so invoking it reports that subject.
 */
package com.example.ui.screens

private class SelectSubjectAction(
    private val onSelectSubject: (String) -> Unit,
    private val subject: String,
) : () -> Unit {
    override fun invoke() {
        onSelectSubject(subject)
    }
}

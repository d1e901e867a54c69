/*
 * Exposes the app's version name and numeric version code as read-only values.
 */
package com.example.util

val CURRENT_VERSION_NAME: String get() = "v1.0.0.6"
val CURRENT_VERSION_CODE: Int get() = 10006

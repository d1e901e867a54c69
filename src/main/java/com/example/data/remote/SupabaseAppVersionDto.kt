/*
 * Immutable version record in which only id has a default (1), so every other field must be
 * supplied.
 */
package com.example.data.remote

data class SupabaseAppVersionDto(
    val id: Int = 1,
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    val apkUrl: String,
    val forceUpdate: Boolean
)

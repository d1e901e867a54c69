/*
 * Declares only the private log tag for background music.
 */
package com.example.util

private const val BGM_TAG = "BackgroundMusicManager"

/*
 * Declares a log tag constant that only code in this file can see.
 */
package com.example.data.remote

private const val TAG = "SupabaseService"

/*
 * Exception that carries only a message and still counts as an IllegalStateException.
 */
package com.example.data.remote

class SupabaseConfigException(message: String) : IllegalStateException(message)

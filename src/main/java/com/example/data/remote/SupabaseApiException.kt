/*
 * Exception for a failed call that keeps an integer status code and still counts as an
 * IOException.
 */
package com.example.data.remote

import java.io.IOException

class SupabaseApiException(val statusCode: Int, message: String) : IOException(message)

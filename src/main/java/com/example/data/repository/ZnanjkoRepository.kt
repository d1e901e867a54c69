/*
 * Declares only a file-private TAG string constant, visible within this file.
 */
package com.example.data.repository

private const val TAG = "ZnanjkoRepository"

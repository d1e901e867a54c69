/*
 * Checks for the update modal: a download link is opened only when it is an absolute https URL
 * with a host, and a version name is shown as a tag with one leading "v".
 */
package com.example.util

import java.net.URI

object UpdateUrlValidator {
    fun isSafeHttpsDownloadUrl(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null
    }

    fun formatVersionTag(versionName: String): String =
        "v" + versionName.trim().removePrefix("v").removePrefix("V")
}

/*
 * Downloads remote images, decodes them into Compose bitmaps and keeps up to 48 in memory, keyed
 * by the exact URL string. load checks the cache first, then the URL filter, then fetches on the
 * IO dispatcher; every hop, redirects included, must pass the filter and reach a public address.
 * Any failure returns null, and nothing is stored in that case.
 */
package com.example.util

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

private object RemoteBitmapCache {
    /**
     * Built lazily on the first fetch, with a 10 s connect timeout and a 15 s read timeout. The
     * network interceptor sees each hop of a redirect chain on its connection, and refuses one
     * whose URL fails the filter or whose connected address is internal.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addNetworkInterceptor { chain ->
                val address = chain.connection()?.route()?.socketAddress?.address
                if (!isSafeHttpsImageUrl(chain.request().url.toString()) || address == null || isInternalAddress(address)) {
                    throw IOException("Image address refused")
                }
                chain.proceed(chain.request())
            }
            .build()
    }

    /** Loopback, private (10/8, 172.16/12, 192.168/16, fec0::/10), link-local, any and fc00::/7 addresses. */
    fun isInternalAddress(address: InetAddress): Boolean =
        address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress || address.isAnyLocalAddress ||
            (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc)

    val cache = LruCache<String, ImageBitmap>(48)

    fun isSafeHttpsImageUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val parsed = url.trim().toHttpUrlOrNull() ?: return false
        if (parsed.scheme != "https") return false
        val h = parsed.host.lowercase()
        if (h == "localhost" || h == "127.0.0.1" || h.startsWith("10.") || h.startsWith("192.168.")) {
            return false
        }
        return true
    }

    suspend fun load(url: String): ImageBitmap? {
        // Only URLs that passed the filter are ever stored, so a cache hit needs no recheck.
        cache.get(url)?.let { return it }
        if (!isSafeHttpsImageUrl(url)) return null
        return withContext(Dispatchers.IO) {
            // Turns network, I/O and decoding exceptions into null.
            runCatching {
                val request = Request.Builder().url(url).get().build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val bytes = response.body?.bytes() ?: return@runCatching null
                    // decodeByteArray returns null for bytes it cannot decode, such as a non-image
                    // body.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
                    bitmap.asImageBitmap().also { cache.put(url, it) }
                }
            }.getOrNull()
        }
    }
}

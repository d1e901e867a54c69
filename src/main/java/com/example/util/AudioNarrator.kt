/*
 * Holds private settings for audio narration: the remote origin, the cache directory name, a log
 * tag, a cache size cap and a limit on parallel prefetch downloads.
 */
package com.example.util

private const val SRPRO_BASE_ORIGIN = "https://app-host.example"
private const val AUDIO_CACHE_DIR_NAME = "audio_cache"
private const val AUDIO_TAG = "AudioNarrator"
/**
 * Works out to 262,144,000 bytes (250 MiB).
 */
private const val MAX_AUDIO_CACHE_BYTES = 250L * 1024L * 1024L
private const val MAX_CONCURRENT_PREFETCH_DOWNLOADS = 4
/** Ispod ovoga malo je verovatno da je kratki MP3 u celosti. */
private const val MIN_VALID_AUDIO_BYTES = 1024L

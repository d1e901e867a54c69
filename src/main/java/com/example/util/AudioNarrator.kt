/*
 * Holds private settings for audio narration: the remote origin, the cache directory name, a log
 * tag, a cache size cap and a limit on parallel prefetch downloads.
 */
package com.example.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.util.Log
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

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

/**
 * Reads lesson texts aloud: a recorded clip (cached under audio_cache, fetched from its URL the
 * first time) when one is given, else the text through TextToSpeech. It also plays the short
 * synthesized sound effects. onDucking is told true while a voice plays and false when it ends,
 * so the background music can step back.
 */
class AudioNarrator(
    context: Context,
    private val onDucking: (Boolean) -> Unit = {}
) {
    private val cacheDir = File(context.cacheDir, AUDIO_CACHE_DIR_NAME).apply { mkdirs() }
    private val http = OkHttpClient()
    private var soundEffectsEnabled = true
    private var player: MediaPlayer? = null
    private var ttsReady = false
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ttsReady = status == TextToSpeech.SUCCESS
        if (ttsReady) tts.language = Locale.forLanguageTag("sr")
    }

    fun setSoundEffectsEnabled(enabled: Boolean) {
        soundEffectsEnabled = enabled
    }

    /** Relative paths are served by the app's own host. */
    private fun absoluteUrl(url: String): String = if (url.startsWith("/")) SRPRO_BASE_ORIGIN + url else url

    private fun cacheFileFor(url: String): File = File(cacheDir, absoluteUrl(url).hashCode().toUInt().toString(16) + ".mp3")

    /** Downloads each clip not yet cached, four at a time; returns how many were fetched. */
    suspend fun prefetchAudioUrls(urls: List<String>): Int = coroutineScope {
        val gate = Semaphore(MAX_CONCURRENT_PREFETCH_DOWNLOADS)
        urls.map { url -> async(Dispatchers.IO) { gate.withPermit { if (download(url)) 1 else 0 } } }
            .awaitAll().sum().also { trimCache() }
    }

    private fun download(url: String): Boolean {
        val target = cacheFileFor(url)
        if (target.length() >= MIN_VALID_AUDIO_BYTES) return false
        return runCatching {
            http.newCall(Request.Builder().url(absoluteUrl(url)).build()).execute().use { response ->
                val bytes = response.body.bytes()
                if (!response.isSuccessful || bytes.size < MIN_VALID_AUDIO_BYTES) return false
                target.writeBytes(bytes)
                true
            }
        }.onFailure { Log.w(AUDIO_TAG, "Prefetch failed for $url", it) }.getOrDefault(false)
    }

    /** Drops the oldest clips once the cache grows past its cap. */
    private fun trimCache() {
        var total = cacheDir.listFiles()?.sumOf { it.length() } ?: 0L
        cacheDir.listFiles()?.sortedBy { it.lastModified() }?.forEach { file ->
            if (total <= MAX_AUDIO_CACHE_BYTES) return
            total -= file.length()
            file.delete()
        }
    }

    /** Plays the clip behind audioUrl when it can, otherwise speaks fallbackText. */
    fun playVoice(audioUrl: String?, fallbackText: String) {
        stopPlayback()
        val url = audioUrl?.takeIf { it.isNotBlank() }
        val cached = url?.let(::cacheFileFor)?.takeIf { it.length() >= MIN_VALID_AUDIO_BYTES }
        val source = cached?.absolutePath ?: url?.let(::absoluteUrl)
        if (source != null) {
            val started = runCatching {
                player = MediaPlayer().apply {
                    setDataSource(source)
                    setOnCompletionListener { onDucking(false) }
                    setOnErrorListener { _, _, _ -> speak(fallbackText); true }
                    setOnPreparedListener { onDucking(true); it.start() }
                    prepareAsync()
                }
            }.isSuccess
            if (started) return
        }
        speak(fallbackText)
    }

    private fun speak(text: String) {
        if (text.isBlank() || !ttsReady) return
        onDucking(true)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "narration")
    }

    fun stopPlayback() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        if (ttsReady) tts.stop()
        onDucking(false)
    }

    fun playCheerfulBell() = playTones(listOf(1318.5, 1568.0), 140)

    fun playSuccessFanfare() = playTones(listOf(523.25, 659.25, 783.99, 1046.5), 120)

    fun playPianoNote(frequencyHz: Double) = playTones(listOf(frequencyHz), 400)

    /** Plays each frequency in turn for noteMs, fading out within each note. */
    private fun playTones(frequencies: List<Double>, noteMs: Int) {
        if (!soundEffectsEnabled) return
        val rate = 22050
        val perNote = rate * noteMs / 1000
        val pcm = ShortArray(perNote * frequencies.size)
        frequencies.forEachIndexed { n, f ->
            for (i in 0 until perNote) {
                val fade = 1.0 - i.toDouble() / perNote
                pcm[n * perNote + i] = (sin(2 * PI * f * i / rate) * fade * 0.3 * Short.MAX_VALUE).toInt().toShort()
            }
        }
        runCatching {
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            track.write(pcm, 0, pcm.size)
            track.setNotificationMarkerPosition(pcm.size)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack) = t.release()
                override fun onPeriodicNotification(t: AudioTrack) = Unit
            })
            track.play()
        }.onFailure { Log.w(AUDIO_TAG, "Sound effect failed", it) }
    }

    fun release() {
        stopPlayback()
        tts.shutdown()
    }
}

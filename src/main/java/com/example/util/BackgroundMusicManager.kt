/*
 * Declares only the private log tag for background music.
 */
/*
 * Plays one looping background track at a time, chosen from a hub, and lowers or raises its level
 * in response to ducking, the enabled switch and app foreground or background changes. startTrack
 * first tries a MediaPlayer fed from a local asset, or else from an HTTPS URL that passes a host
 * check. If setup or playback fails, it switches to an AudioTrack that loops PCM synthesized on a
 * background dispatcher. All mutable state lives in one main-thread scope. The trackGeneration
 * counter lets late prepare, error and synthesis callbacks detect that the track has since
 * changed, and discard their result.
 */
package com.example.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.util.Log
import com.example.data.local.PlatformHub
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private const val BGM_TAG = "BackgroundMusicManager"

/**
 * BackgroundMusicManager — тиха позадинска музика со ducking (автоматско намалување
 * кога корисникот работи) и lifecycle awareness.
 *
 * • Локален asset или remote HTTPS URL за секој трек.
 * • Ducking: target volume ≤ 0.08f кога `setDucked(true)`, со fade.
 * • Автоматска пауза кога апликацијата оди во background; продолжува кога се враќа на foreground.
 * • Синтетички ambient fallback loop (AudioTrack) ако нема валиден URL / не може да се вчита.
 *
 * MediaPlayer го чита локалниот asset пред remote URL.
 */
class BackgroundMusicManager(
    context: Context? = null,
    /** Ако е `false`, не се пушта звук. */
    initialEnabled: Boolean = true,
    /** Основен volume 0f–1f пред ducking. */
    initialVolume: Float = DEFAULT_VOLUME,
) {
    /**
     * When no context is given, the asset lookup in startTrack is skipped and only the remote URL
     * is tried.
     */
    private val appContext: Context? = context?.applicationContext

    /**
     * SupervisorJob keeps one failed fade or fallback coroutine from cancelling the others, and
     * Main.immediate keeps their state changes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var mediaPlayer: MediaPlayer? = null
    /**
     * The MediaPlayer may only be paused, started or given a volume once this is true; it is set
     * in onPrepared and cleared on release.
     */
    private var mediaPlayerPrepared: Boolean = false
    private var fallbackTrack: AudioTrack? = null

    private var currentTrack: BgmTrack = BgmTrack.ZNANJKO
    private var musicEnabled: Boolean = initialEnabled
    private var baseVolume: Float = initialVolume.coerceIn(0f, 1f)
    private var isDucked: Boolean = false

    /**
     * Starts false, so nothing plays until onAppForegrounded has been called at least once.
     */
    private var isAppForegrounded: Boolean = false

    /** Го зголемуваме при секоја нова промена на трек → стари `onPrepared` / fallback се отфрлаат. */
    private var trackGeneration: Long = 0L

    private var fadeJob: Job? = null
    private var fallbackJob: Job? = null

    /** Последно применета јачина (за animacija up/down). */
    private var currentAppliedVolume: Float = initialVolume.coerceIn(0f, 1f)

    /**
     * Го поставува активниот трек според Hub. Ако истиот трек веќе е вчитан, само продолжува.
     */
    fun setHub(hub: PlatformHub) {
        val next = BgmTrack.forHub(hub)
        // Switching to the same hub while a player of either kind exists only resumes it, so the
        // loop is not restarted from its beginning.
        if (next == currentTrack && (mediaPlayer != null || fallbackTrack != null)) {
            if (musicEnabled && isAppForegrounded) resumeInternal()
            return
        }
        currentTrack = next
        if (musicEnabled && isAppForegrounded) {
            startTrack(next)
        } else {
            // While playback is not allowed, any old player is released, so the next foreground or
            // enable call starts the new track through startTrack.
            stopAndReleasePlayers()
        }
    }

    /** Вклучи / исклучи музика целосно. */
    fun setEnabled(enabled: Boolean) {
        if (musicEnabled == enabled) return
        musicEnabled = enabled
        if (!enabled) {
            // Disabling pauses but keeps the players, so enabling again resumes at the same
            // position instead of preparing anew.
            pauseInternal()
        } else if (isAppForegrounded) {
            if (mediaPlayer == null && fallbackTrack == null) {
                startTrack(currentTrack)
            } else {
                resumeInternal()
            }
        }
    }

    /** Основна jačina bez ducking (0f–1f). */
    fun setBaseVolume(volume: Float) {
        baseVolume = volume.coerceIn(0f, 1f)
        val target = computeTargetVolume()
        // A running fade would otherwise overwrite the new level on its next step.
        fadeJob?.cancel()
        applyVolumeImmediate(target)
    }

    /** Ducking — музиката се стишува или враќа со fade. */
    fun setDucked(ducked: Boolean) {
        if (isDucked == ducked) return
        isDucked = ducked
        val target = computeTargetVolume()
        animateVolumeTo(target, if (ducked) FADE_DOWN_MS else FADE_UP_MS)
    }

    fun onAppForegrounded() {
        isAppForegrounded = true
        if (!musicEnabled) return
        if (mediaPlayer == null && fallbackTrack == null) {
            startTrack(currentTrack)
        } else {
            resumeInternal()
        }
    }

    fun onAppBackgrounded() {
        isAppForegrounded = false
        pauseInternal()
    }

    /**
     * After scope.cancel, launches in this scope no longer run, so neither fades nor the
     * synthesized fallback work after this call.
     */
    fun release() {
        fadeJob?.cancel()
        fallbackJob?.cancel()
        stopAndReleasePlayers()
        scope.cancel()
    }

    private fun computeTargetVolume(): Float {
        // The target is 0 while disabled, so volumes set during preparation stay silent.
        if (!musicEnabled) return 0f
        val base = baseVolume
        return if (isDucked) {
            // Example: a base of 0.25 gives 0.25 × 0.32 = 0.08; a base of 1.0 gives 0.32, capped
            // to 0.08; a base of 0.1 gives 0.032.
            min(base * 0.32f, DUCKED_VOLUME_MAX).coerceAtLeast(0f)
        } else {
            base
        }
    }

    private fun startTrack(track: BgmTrack) {
        stopAndReleasePlayers()
        // Each start bumps the generation, and the listeners below compare their captured gen
        // against it to ignore work for a replaced track.
        trackGeneration += 1
        val gen = trackGeneration
        // Sets the starting point that later fades interpolate from, before any player exists.
        currentAppliedVolume = computeTargetVolume()

        val mp = try {
            MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build(),
                )
                var assetOk = false
                val ctx = appContext
                if (ctx != null) {
                    // openFd fails for missing or compressed assets; either failure is caught here
                    // and falls through to the remote URL.
                    try {
                        ctx.assets.openFd(track.assetPath).use { afd ->
                            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                            assetOk = true
                            Log.i("BackgroundMusicManager", "Успешно учитана локална музика: ${track.assetPath}")
                        }
                    } catch (_: Exception) {
                        Log.w("BackgroundMusicManager", "Локални asset није пронађен (${track.assetPath}), прелазимо на remote URL.")
                    }
                }
                if (!assetOk) {
                    if (!isValidSafeHttpsUrl(track.url)) {
                        // Throwing here sends control to the outer catch, which starts the
                        // synthesized loop instead.
                        throw IllegalStateException("Invalid HTTPS URL: ${track.url}")
                    }
                    setDataSource(track.url)
                }
                isLooping = true
                val v = computeTargetVolume()
                setVolume(v, v)
                setOnPreparedListener { player ->
                    if (gen != trackGeneration) {
                        runCatching { player.release() }
                        return@setOnPreparedListener
                    }
                    mediaPlayerPrepared = true
                    // The target is read again here because enable, duck or volume may have
                    // changed while preparing asynchronously.
                    val vol = computeTargetVolume()
                    currentAppliedVolume = vol
                    runCatching {
                        player.setVolume(vol, vol)
                        // If playback is not allowed yet, the player stays prepared but idle, and
                        // resumeInternal will start it later.
                        if (musicEnabled && isAppForegrounded) player.start()
                    }
                }
                setOnErrorListener { _, what, extra ->
                    Log.w(
                        "BackgroundMusicManager",
                        "BGM грешка (what=$what, extra=$extra); користи се синтетички тон.",
                    )
                    // Errors from a replaced generation are ignored, so a stale player cannot tear
                    // down the current one.
                    if (gen == trackGeneration) {
                        releaseMediaPlayerOnly()
                        if (musicEnabled && isAppForegrounded) {
                            startSynthesizedFallback(track, gen)
                        }
                    }
                    // Returning true marks the error as handled for MediaPlayer.
                    true
                }
                prepareAsync()
            }
        } catch (e: Throwable) {
            Log.w("BackgroundMusicManager", "MediaPlayer setup failed, falling back to synthesized loop: ${e.message}")
            releaseMediaPlayerOnly()
            if (musicEnabled && isAppForegrounded) {
                startSynthesizedFallback(track, gen)
            }
            return
        }

        // The player is stored only after prepareAsync returns without throwing; until onPrepared
        // runs, mediaPlayerPrepared stays false.
        mediaPlayer = mp
    }

    /**
     * Синтетички loop (AudioTrack PCM) кога MediaPlayer не може да се користи.
     */
    private fun startSynthesizedFallback(track: BgmTrack, generation: Long) {
        fallbackJob?.cancel()
        releaseFallbackTrackOnly()
        fallbackJob = scope.launch {
            // Synthesizing 176400 samples is done off the main thread; the rest of the coroutine
            // resumes on Main.
            val pcm = withContext(Dispatchers.Default) {
                synthesizeGentleLoopPcm(track)
            }
            // State is checked again after the suspension, because the track, the enabled flag or
            // the foreground state may have changed during synthesis.
            if (generation != trackGeneration || !musicEnabled || !isAppForegrounded) return@launch
            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                val fmt = AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(22050)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
                val at = AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(fmt)
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                at.write(pcm, 0, pcm.size)
                // Loops frames 0 to pcm.size endlessly (a count of -1), so the static buffer
                // repeats without refilling.
                at.setLoopPoints(0, pcm.size, -1)
                val v = computeTargetVolume()
                currentAppliedVolume = v
                at.setVolume(v)
                at.play()
                fallbackTrack = at
            } catch (e: Throwable) {
                Log.w("BackgroundMusicManager", "Synthesized BGM fallback skipped: ${e.message}")
            }
        }
    }

    private fun pauseInternal() {
        fadeJob?.cancel()
        runCatching {
            // Pausing an unprepared MediaPlayer is an illegal state, hence the prepared check;
            // runCatching absorbs any remaining state errors.
            mediaPlayer?.takeIf { mediaPlayerPrepared && it.isPlaying }?.pause()
        }
        runCatching {
            fallbackTrack?.takeIf { it.playState == AudioTrack.PLAYSTATE_PLAYING }?.pause()
        }
    }

    private fun resumeInternal() {
        if (!musicEnabled || !isAppForegrounded) return
        applyVolumeImmediate(computeTargetVolume())
        val mp = mediaPlayer
        if (mp != null) {
            // An unprepared player is left alone, because onPrepared starts it once it is ready.
            if (!mediaPlayerPrepared) return
            runCatching {
                if (!mp.isPlaying) mp.start()
            }
            return
        }
        val ft = fallbackTrack
        if (ft != null) {
            runCatching {
                if (ft.playState != AudioTrack.PLAYSTATE_PLAYING) ft.play()
            }
            return
        }
        // This is reached when neither player exists, for example after a failed fallback, and a
        // fresh start is tried.
        startTrack(currentTrack)
    }

    private fun animateVolumeTo(target: Float, durationMs: Long) {
        fadeJob?.cancel()
        val start = currentAppliedVolume
        // Differences under 0.005 are applied at once rather than animated over 12 steps.
        if (kotlin.math.abs(start - target) < 0.005f) {
            applyVolumeImmediate(target)
            return
        }
        fadeJob = scope.launch {
            val steps = FADE_STEPS
            // Example: 240 ms / 12 = 20 ms per step when ducking, and 420 / 12 = 35 ms when
            // restoring; very short durations still wait at least 12 ms per step.
            val dt = (durationMs / steps).coerceAtLeast(12L)
            for (i in 1..steps) {
                val t = i.toFloat() / steps
                // Linear interpolation: going from 0.25 to 0.08 lowers the volume by about 0.0142
                // per step, and the last step lands exactly on the target.
                val v = start + (target - start) * t
                applyVolumeImmediate(v)
                if (i < steps) delay(dt)
            }
        }
    }

    private fun applyVolumeImmediate(volume: Float) {
        val v = volume.coerceIn(0f, 1f)
        // The value is recorded even with no ready player, so the next fade starts from it.
        currentAppliedVolume = v
        runCatching {
            mediaPlayer?.takeIf { mediaPlayerPrepared }?.setVolume(v, v)
        }
        runCatching {
            fallbackTrack?.setVolume(v)
        }
    }

    private fun stopAndReleasePlayers() {
        fadeJob?.cancel()
        fallbackJob?.cancel()
        releaseMediaPlayerOnly()
        releaseFallbackTrackOnly()
    }

    private fun releaseMediaPlayerOnly() {
        val mp = mediaPlayer
        // The fields are cleared before stop and release, so even if those throw, the rest of the
        // class treats the player as gone.
        mediaPlayer = null
        mediaPlayerPrepared = false
        mp ?: return
        runCatching {
            if (mp.isPlaying) mp.stop()
            mp.release()
        }
    }

    private fun releaseFallbackTrackOnly() {
        val at = fallbackTrack
        fallbackTrack = null
        at ?: return
        runCatching {
            if (at.playState == AudioTrack.PLAYSTATE_PLAYING) {
                at.stop()
            }
            at.release()
        }
    }

    private fun isValidSafeHttpsUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val parsed = url.toHttpUrlOrNull() ?: return false
        if (parsed.scheme != "https") return false
        val host = parsed.host.lowercase()
        // Only these literal host forms are rejected; every other host with an https scheme is
        // accepted.
        if (host == "localhost" || host == "127.0.0.1" || host.startsWith("10.") || host.startsWith("192.168.")) {
            return false
        }
        return true
    }

    /**
     * Loop од ~8 секунди = 176400 sample @ 22050 Hz.
     */
    private fun synthesizeGentleLoopPcm(track: BgmTrack): ShortArray {
        val sampleRate = 22050
        val durationSec = 8.0
        val n = (sampleRate * durationSec).toInt()
        val mix = DoubleArray(n)
        when (track) {
            BgmTrack.KLIKERCIC -> {
                val melody = doubleArrayOf(523.25, 659.25, 783.99, 659.25, 587.33, 783.99, 659.25, 523.25, 440.0, 523.25, 659.25, 523.25, 587.33, 659.25, 523.25, 392.0)
                // Each of the 16 melody entries starts 11025 samples apart, so 16 × 11025 = 176400
                // fills the loop exactly.
                val seg = sampleRate / 2
                for (i in melody.indices) {
                    val start = i * seg
                    val f = melody[i]
                    // Each note rings for 115% of its slot (12678 samples), and the modulo wraps
                    // the last note's tail onto the loop start, so the repeat has no gap.
                    for (j in 0 until seg * 115 / 100) {
                        val idx = (start + j) % n
                        val tt = j.toDouble() / sampleRate
                        // A 0.025 s linear attack (about 551 samples) is followed by an
                        // exponential decay of exp(-4t).
                        val env = min(j.toDouble() / (sampleRate * 0.025), 1.0) * kotlin.math.exp(-4.0 * tt)
                        val s1 = sin(2.0 * Math.PI * f * tt)
                        val s2 = sin(2.0 * Math.PI * 2.0 * f * tt) * 0.18
                        mix[idx] += (s1 + s2) * env * 0.28
                    }
                }
                val bass = doubleArrayOf(261.63, 220.0, 174.61, 196.0)
                // Секој бас тон трае две секунди.
                val barLen = sampleRate * 2
                // Four 44100-sample bars cover exactly n samples, so start + j never goes past the
                // array and needs no wrap.
                for (i in 0 until 4) {
                    val start = i * barLen
                    val f = bass[i]
                    for (j in 0 until barLen) {
                        // The bar fades in over 6% (2646 samples) and out over the last 9% (3969
                        // samples).
                        val env = min(j.toDouble() / (barLen * 0.06), 1.0) * min((barLen - j) / (barLen * 0.09), 1.0)
                        mix[start + j] += sin(2.0 * Math.PI * f * (j.toDouble() / sampleRate)) * env * 0.18
                    }
                }
            }
            else -> {
                val chords = arrayOf(
                    doubleArrayOf(261.63, 329.63, 392.0, 493.88),
                    doubleArrayOf(220.0, 261.63, 329.63, 392.0),
                    doubleArrayOf(174.61, 220.0, 261.63, 329.63),
                    doubleArrayOf(196.0, 246.94, 293.66, 329.63),
                )
                // n / 4 = 44100 samples per chord; each fades in over 0.18 s, fades out over its
                // last 0.25 s, and decays by exp(-0.45t).
                val per = n / chords.size
                for (c in chords.indices) {
                    val start = c * per
                    val freqs = chords[c]
                    for (j in 0 until per) {
                        val idx = start + j
                        val tt = j.toDouble() / sampleRate
                        val env = min(j.toDouble() / (sampleRate * 0.18), 1.0) * min((per - j).toDouble() / (sampleRate * 0.25), 1.0) * kotlin.math.exp(-0.45 * tt)
                        var chordSample = 0.0
                        freqs.forEach { f ->
                            chordSample += sin(2.0 * Math.PI * f * tt) + sin(2.0 * Math.PI * 2.0 * f * tt) * 0.12
                        }
                        // Dividing by the number of frequencies keeps the summed partials near the
                        // range of one sine before the 0.34 scale.
                        mix[idx] += (chordSample / freqs.size) * env * 0.34
                    }
                }
            }
        }
        val out = ShortArray(n)
        for (i in 0 until n) {
            // Clamping to ±0.95 gives a peak of about 31128 after scaling by 32767, so the
            // conversion to Short never overflows.
            val v = mix[i].coerceIn(-0.95, 0.95)
            out[i] = (v * Short.MAX_VALUE.toDouble()).toInt().toShort()
        }
        return out
    }

    companion object {
        /** Максимум volume за ducking. */
        const val DUCKED_VOLUME_MAX: Float = 0.08f

        /** Тивка default јачина (25%). */
        const val DEFAULT_VOLUME: Float = 0.25f

        private const val FADE_DOWN_MS: Long = 240L
        private const val FADE_UP_MS: Long = 420L

        private const val FADE_STEPS: Int = 12
    }
}

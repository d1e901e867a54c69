/*
 * Lists the background-music tracks and maps each platform hub to one of them. Each track has a
 * bundled asset path, a remote URL and a Cyrillic label.
 */
package com.example.util

import com.example.data.local.PlatformHub

enum class BgmTrack(
    val assetPath: String,
    val url: String,
    val labelCyrillic: String,
) {
    KLIKERCIC("audio/bgm_klikercic.mp3", "https://app-host.example/znanjko/downloads/audio/bgm/bgm_klikercic.mp3", "Кликерчић"),
    ZNANJKO("audio/bgm_znanjko.mp3", "https://app-host.example/znanjko/downloads/audio/bgm/bgm_znanjko.mp3", "Знањко");

    companion object {
        /**
         * As a when expression with no else, it must cover every PlatformHub value. SCHOOL and
         * SHARPEN_MIND share ZNANJKO.
         */
        fun forHub(hub: PlatformHub): BgmTrack = when (hub) {
            PlatformHub.KLIKERCIC -> KLIKERCIC
            PlatformHub.SCHOOL, PlatformHub.SHARPEN_MIND -> ZNANJKO
        }
    }
}

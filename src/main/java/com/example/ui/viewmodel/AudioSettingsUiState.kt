/*
 * Holds music and sound effect toggles, music volume, and the selected background track.
 */
package com.example.ui.viewmodel

import com.example.util.BgmTrack

data class AudioSettingsUiState(
    val musicEnabled: Boolean = true,
    val musicVolume: Float = 0.25f,
    val soundEffectsEnabled: Boolean = true,
    val activeTrack: BgmTrack = BgmTrack.ZNANJKO
)

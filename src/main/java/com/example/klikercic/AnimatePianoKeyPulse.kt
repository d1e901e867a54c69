/*
 * Gives a key a quick press pulse by snapping its scale down and springing it back.
 */
package com.example.klikercic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/** Mały „puls” sprężyny przy wciśnięciu klawisza. */
internal suspend fun animatePianoKeyPulse(scale: Animatable<Float, AnimationVector1D>) {
    // The scale snaps instantly to 0.91 with no animation, then a medium-bouncy spring returns it
    // to 1 and may briefly overshoot; the call suspends until the spring settles or is cancelled.
    scale.snapTo(0.91f)
    scale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy
        )
    )
}

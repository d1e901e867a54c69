/*
 * Draws one badge in a lazy list as a pill-shaped Surface, and BadgeSurfaceContent fills in its
 * inside.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color

private class BadgeItemContent(
    private val items: List<Any>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: LazyItemScope, i: Int) {
        // Items holds Any, so each entry must be a KidBadge or this cast throws
        // ClassCastException.
        val badge = items[i] as KidBadge
        Surface(
            shape = RoundedCornerShape(50),
            color = if (badge.unlocked) Color.White.copy(alpha = 0.22f) else Color.Black.copy(alpha = 0.18f),
            content = rememberComposableLambda(
                1281478414,
                true,
                BadgeSurfaceContent(badge),
            ) as @Composable () -> Unit,
        )
    }
}

/*
 * The app's raised "3D" button: a rounded face in one colour sitting on a darker shade of it, so
 * it reads as a key that can be pressed. The screens name its colours in several ways (topColor,
 * baseColor, backgroundColor or color for the face; bottomColor, shadowColor or darkColor for the
 * shade) and its test tag as testTag or modifier_testTag; each spelling is accepted. A disabled
 * button is greyed and ignores clicks.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CobaltDark
import com.example.ui.theme.CobaltPrimary

@Composable
fun Game3DButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    idleIcon: ImageVector? = null,
    enabled: Boolean = true,
    topColor: Color? = null,
    baseColor: Color? = null,
    backgroundColor: Color? = null,
    color: Color? = null,
    bottomColor: Color? = null,
    shadowColor: Color? = null,
    darkColor: Color? = null,
    testTag: String? = null,
    modifier_testTag: String? = null,
    textTestTag: String? = null,
) {
    val face = if (enabled) topColor ?: baseColor ?: backgroundColor ?: color ?: CobaltPrimary else Color(0xFF94A3B8)
    val shade = if (enabled) bottomColor ?: shadowColor ?: darkColor ?: CobaltDark else Color(0xFF64748B)
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = modifier
            .testTag(testTag ?: modifier_testTag ?: "")
            .background(shade, shape)
            .padding(bottom = 4.dp)
            .background(face, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            (icon ?: idleIcon)?.let { Icon(it, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp)) }
            Text(text, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.testTag(textTestTag ?: ""))
        }
    }
}

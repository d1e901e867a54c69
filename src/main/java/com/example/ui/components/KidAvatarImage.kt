/*
 * The child's avatar as a placeholder portrait: a ringed circle in the avatar's own colour with
 * the first letter of its name, so each avatar is told apart without artwork.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.example.data.local.AvatarOption
import com.example.ui.theme.AmberTrophyDark
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.EmeraldLearnDark
import com.example.ui.theme.RoseBoostDark
import com.example.ui.theme.VioletQuizDark
import com.example.util.tr

@Composable
fun KidAvatarImage(avatar: String, size: Dp, borderColor: Color, borderWidth: Dp) {
    // The when below has no else branch, so it must list every AvatarOption entry; a new entry
    // fails compilation until it gets a colour here.
    val option = AvatarOption.fromId(avatar)
    val fill = when (option) {
        AvatarOption.KLIKERCIC -> EmeraldLearnDark
        AvatarOption.OWL -> AmberTrophyDark
        AvatarOption.FOX -> RoseBoostDark
        AvatarOption.ROBOT -> CobaltPrimary
        AvatarOption.CAT -> VioletQuizDark
    }
    // Clipping before background keeps the fill inside the circle, and the border is drawn on top
    // with the same circle shape.
    Box(
        Modifier.size(size).clip(CircleShape).background(fill).border(borderWidth, borderColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The letter is 40% of the avatar size, so a 64 dp avatar gets a 25.6 sp letter. It is
        // taken from the Cyrillic label before tr, so in Latin mode one Cyrillic letter can become
        // two, as Љ becomes "Lj".
        Text(tr(option.labelCyrillic.take(1)), color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = (size.value * 0.4f).sp)
    }
}

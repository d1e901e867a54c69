/*
 * Holds five prebuilt composable lambdas as properties of one object, so each instance is created
 * once and can be passed around without being rebuilt. Icons and texts route their strings through
 * tr.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.util.tr

// Shared composable lambdas used by the Asocijacije screen.
@Suppress("ClassName")
object `ComposableSingletons$AsocijacijeScreenKt` {
  internal val `lambda$1530006436`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Rounded.Close,
      contentDescription = tr("Затвори"), 
      )
  }

  /**
   * Takes no receiver, so it fits any plain composable slot.
   */
  internal val `lambda$-156469013`: @Composable () -> Unit = {
      Text(tr("Твој одговор"))
  }

  internal val `lambda$1395185516`: @Composable () -> Unit = {
      Text(tr("Ћирилица или латиница..."))
  }

  /**
   * The LazyItemScope receiver means it can only be used as lazy list item content, where it adds
   * 16 dp of vertical space.
   */
  internal val `lambda$388195700`: @Composable LazyItemScope.() -> Unit = {
      Spacer(
        Modifier.height(16.dp)
      
      )
  }

  /**
   * The AutoMirrored icon set flips this arrow in right-to-left layouts.
   */
  internal val `lambda$697340590`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
      contentDescription = tr("Назад"), 
      )
  }
}

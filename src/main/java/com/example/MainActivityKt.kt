/*
 * Two private composables build the app root's top bar, a title and a row of actions. Both read
 * the platform hub and the current route, and switch to Klikercic content only when the hub is
 * KLIKERCIC and the route is "home". State values are read inside these functions, so Compose
 * redraws them when that state changes. User actions go straight to the view model through method
 * references and one lambda.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.PlatformHub
import com.example.data.local.UserProfileEntity
import com.example.ui.components.CoinCounterPill
import com.example.ui.components.GradeSelectorChip
import com.example.ui.components.MarbleCounterPill
import com.example.ui.components.MusicMuteToggleButton
import com.example.ui.components.RefreshDatabaseIconButton
import com.example.ui.components.ScriptToggleChip
import com.example.ui.viewmodel.ZnanjkoViewModel
import com.example.util.tr

// Top app bar title: the Klikercic name on the Klikercic home screen, the Znanjko name elsewhere.
@Composable
private fun ZnanjkoAppRootTitleText(
  route: String,
  platformHubState: State<PlatformHub>,
) {
  val titleStr: String
  // Both checks must hold: on any other route the KLIKERCIC hub still gets the Znanjko title.
  if (platformHubState.value == PlatformHub.KLIKERCIC && route ==
      "home") {
    titleStr = tr("Кликерчић")
  } else {
    titleStr = tr("Знањко")
  }
  Text(
    text = titleStr,
    color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.ExtraBold,
    style = MaterialTheme.typography.titleLarge
  )
}

// Top app bar actions: counters, grade selector, script toggle, database refresh and music mute.
@Composable
private fun RowScope.ZnanjkoAppRootTopBarActions(
  route: String,
  viewModel: ZnanjkoViewModel,
  userProfileState: UserProfileEntity,
  platformHubState: State<PlatformHub>,
  klikercicState: State<KlikercicUiState>,
  selectedGradeState: State<Int>,
  isDbRefreshingState: State<Boolean>,
  audioSettingsState: State<AudioSettingsUiState>,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(2.dp), modifier =
      Modifier.padding(end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
    // On the Klikercic home screen the marble count replaces the grade chip and coin pill.
    if (platformHubState.value == PlatformHub.KLIKERCIC &&
        route == "home") {
      MarbleCounterPill(klikercicState.value.marbles)
    } else {
      GradeSelectorChip(
        selectedGradeState.value,
        viewModel::selectGrade
      )
      CoinCounterPill(userProfileState.coins)
    }
    // The script chip and the music toggle below show on every route and hub.
    ScriptToggleChip(viewModel::toggleScript)
    // This is the exact negation of the check above, so changing one condition means changing both
    // to keep the bar consistent.
    if (!(platformHubState.value == PlatformHub.KLIKERCIC &&
        route == "home")) {
      RefreshDatabaseIconButton(isDbRefreshingState.value,
          {
        // The lambda passes true to the refresh call on every click.
        viewModel.refreshDatabaseFromSupabase(true)
      })
    }
    MusicMuteToggleButton(audioSettingsState.value.musicEnabled, viewModel::toggleMusic)
  }
}

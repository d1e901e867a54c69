/*
 * Holds update-check state: any available version, whether checking runs, and a status message.
 */
package com.example.ui.viewmodel

import com.example.data.remote.SupabaseAppVersionDto

data class AppUpdateUiState(
    val availableUpdate: SupabaseAppVersionDto? = null,
    val isChecking: Boolean = false,
    val statusMessage: String? = null,
)

/*
 * Flow collector that sets the view model's profile-loaded flag to true for each emitted profile,
 * without reading the row's contents.
 */
package com.example.ui.viewmodel

import com.example.data.local.UserProfileEntity

import kotlinx.coroutines.flow.FlowCollector

/** Marks the profile as loaded whenever a profile row is emitted. */
internal class ProfileLoadedCollector(
    private val viewModel: ZnanjkoViewModel,
) : FlowCollector<UserProfileEntity> {
    override suspend fun emit(value: UserProfileEntity) {
        // This only ever sets true, so the flag stays set once any profile arrives.
        viewModel._profileLoaded.value = true
    }
}

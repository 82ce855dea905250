/*
 * Emits the runtime row, then the station-management row, into the caller's layout; each passes
 * clicks straight to its callback, and neither holds state.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EvStation
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galriren.momoassistant.R

/** Runtime and station management. */
@Composable
fun SettingsNavRowsRuntimeStations(
    onNavigateToRuntime: () -> Unit,
    onNavigateToStationManagement: () -> Unit
) {
    // The label is resolved from resources during composition; iconBg is set to true here, while
    // the next row passes false.
    SettingsNavRow(
        stringResource(R.string.settings_nav_runtime),
        Icons.Outlined.PhoneAndroid,
        iconBg = true,
        onClick = onNavigateToRuntime
    )
    SettingsNavRow(
        "Gestion des Stations",
        Icons.Outlined.EvStation,
        iconBg = false,
        onClick = onNavigateToStationManagement
    )
}

/*
 * Emits three rows in fixed order: SIM management, network profiles, then USSD flows. Each row
 * takes its label from a string resource and forwards clicks straight to its callback, so nothing
 * is remembered between recompositions.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.SimCard
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galriren.momoassistant.R

/** SIM, network profiles, and USSD flows. */
@Composable
fun SettingsNavRowsSimNetworkFlows(
    onNavigateToSimManagement: () -> Unit,
    onNavigateToNetworkProfiles: () -> Unit,
    onNavigateToUssdFlows: () -> Unit
) {
    // This row and the next omit iconBg and take SettingsNavRow's default; only the flows row sets
    // it, to false.
    SettingsNavRow(
        stringResource(R.string.settings_nav_sim),
        Icons.Outlined.SimCard,
        onClick = onNavigateToSimManagement
    )
    SettingsNavRow(
        stringResource(R.string.settings_nav_networks),
        Icons.Outlined.Router,
        onClick = onNavigateToNetworkProfiles
    )
    SettingsNavRow(
        stringResource(R.string.settings_nav_flows),
        Icons.Outlined.SyncAlt,
        iconBg = false,
        onClick = onNavigateToUssdFlows
    )
}

/*
 * Emits the organisations row, then the users row, into the caller's layout; each forwards clicks
 * to its own callback and keeps no state.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Business
import androidx.compose.runtime.Composable

/** Organizations and users. */
@Composable
fun SettingsNavRowsOrganizationsUsers(
    onNavigateToOrganizations: () -> Unit,
    onNavigateToUsers: () -> Unit
) {
    // Omits iconBg, so this row gets SettingsNavRow's default value for it.
    SettingsNavRow(
        "Organisations",
        Icons.Outlined.Business,
        onClick = onNavigateToOrganizations
    )
    SettingsNavRow(
        "Utilisateurs",
        Icons.Filled.Person,
        iconBg = false,
        onClick = onNavigateToUsers
    )
}

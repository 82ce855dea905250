/*
 * Renders the gateway migration banner as a lazy-list row, feeding it the in-progress flag and
 * error from the dashboard state and routing its migrate action to the view model.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dashboard list item showing the gateway migration banner.
 */
internal class GatewayMigrationItem(
    private val viewModel: DashboardViewModel,
    private val uiState: State<DashboardUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val migrationInProgress = uiState.value.gatewayMigrationInProgress
        val migrationError = uiState.value.gatewayMigrationError
        // Wraps the view model call so the banner gets a plain no-argument callback.
        val onMigrate = { viewModel.onMigrateGatewayClick() }
        GatewayMigrationBanner(
            migrationInProgress,
            migrationError,
            onMigrate,
            Modifier.padding(horizontal = 16.dp),
        )
    }
}

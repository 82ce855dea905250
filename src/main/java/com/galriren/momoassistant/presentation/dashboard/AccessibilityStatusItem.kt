/*
 * Renders one lazy-list row that passes the PIN-verified and SIM-ready flags from the dashboard
 * state into the status section, with horizontal padding.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dashboard list item showing the PIN and SIM readiness status.
 */
internal class AccessibilityStatusItem(
    private val uiState: State<DashboardUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reads uiState.value during composition, so a new state snapshot recomposes this row.
        AccessibilityStatusSection(
            uiState.value.pinVerified,
            uiState.value.simReady,
            Modifier.padding(horizontal = 16.dp),
        )
    }
}

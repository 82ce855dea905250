/*
 * Renders one lazy-list row that passes the agent name from the dashboard state to the header,
 * adding no padding of its own.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Dashboard list item showing the agent header.
 */
internal class DashboardHeaderItem(
    private val uiState: State<DashboardUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TgaHeader(uiState.value.agentName)
    }
}

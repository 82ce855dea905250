/*
 * Renders one lazy-list row that hands the agent's first name from the dashboard state to the
 * greeting, padded 16 dp on each side.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Dashboard list item greeting the agent by first name.
 */
internal class DashboardGreetingItem(
    private val uiState: State<DashboardUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading uiState.value here ties the row to state changes.
        DashboardGreeting(
            uiState.value.agentFirstName,
            Modifier.padding(horizontal = 16.dp),
        )
    }
}

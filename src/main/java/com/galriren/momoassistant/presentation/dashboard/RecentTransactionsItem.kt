/*
 * Renders the recent transactions section as a lazy-list row, taking the list from the dashboard
 * state and passing through the callback used to repeat a chosen transaction.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.domain.model.Transaction

/**
 * Dashboard list item showing the recent transactions.
 */
internal class RecentTransactionsItem(
    private val onRepeatTransaction: (Transaction) -> Unit,
    private val uiState: State<DashboardUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reads recentTransactions on each composition, so a new list in the state recomposes this
        // row; arguments follow the section's positional order.
        RecentTransactionsSection(
            uiState.value.recentTransactions,
            Modifier.padding(horizontal = 16.dp),
            onRepeatTransaction,
        )
    }
}

/*
 * Renders the quick actions section as a lazy-list row; it holds no state and only forwards the
 * two callbacks it was built with, one taking the chosen transaction type.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.domain.model.TransactionType

/**
 * Dashboard list item showing the quick actions.
 */
internal class QuickActionsItem(
    private val onQuickAction: (TransactionType) -> Unit,
    private val onOpenAgentTools: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Arguments are positional, so their order must match QuickActionsSection's parameters,
        // which put the modifier first.
        QuickActionsSection(
            Modifier.padding(horizontal = 16.dp),
            onQuickAction,
            onOpenAgentTools,
        )
    }
}

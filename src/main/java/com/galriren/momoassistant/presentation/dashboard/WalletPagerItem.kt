/*
 * Renders the wallet pager as a lazy-list row, combining the wallet list from state, the view
 * model's initially focused profile and the ambient privacy mode. Its callbacks send page settling
 * and privacy toggles to the view model, and turn balance and commission taps into onQuickAction
 * calls with a fixed transaction type.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.presentation.components.LocalPrivacyMode

/**
 * Dashboard list item showing the wallet pager.
 */
internal class WalletPagerItem(
    private val viewModel: DashboardViewModel,
    private val onQuickAction: (TransactionType) -> Unit,
    private val onNavigateToNetworkProfiles: () -> Unit,
    private val uiState: State<DashboardUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val wallets = uiState.value.wallets
        val initialFocusedProfileId = viewModel.initialFocusedProfileId
        // Forwards the profile id of the page the pager settles on.
        val onWalletPageSettled = { profileId: Long -> viewModel.onWalletPageSettled(profileId) }
        // Fixes the type so the pager sees a no-argument callback.
        val onBalanceCheck = { onQuickAction(TransactionType.BALANCE_CHECK) }
        val onCommissionCheck = { onQuickAction(TransactionType.COMMISSION_CHECK) }
        // Comes from the composition local, so it follows whatever value an enclosing provider
        // sets.
        val privacyMode = LocalPrivacyMode.current
        val onToggle = { viewModel.onTogglePrivacyMode() }
        WalletPager(
            wallets,
            initialFocusedProfileId,
            onWalletPageSettled,
            onBalanceCheck,
            onCommissionCheck,
            onNavigateToNetworkProfiles,
            privacyMode,
            onToggle,
        )
    }
}

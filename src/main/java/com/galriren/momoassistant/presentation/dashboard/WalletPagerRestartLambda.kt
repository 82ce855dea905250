/*
 * Holds every argument for a WalletPager call, including the modifier, and replays that exact call
 * when invoked, so the pager can be recomposed with the same inputs without the caller rebuilding
 * them.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Re-runs [WalletPager] with the arguments it was last composed with.
 */
class WalletPagerRestartLambda(
    private val wallets: List<DashboardWalletUiState>,
    private val initialFocusedProfileId: Long?,
    private val onWalletPageSettled: (Long) -> Unit,
    private val onBalanceCheck: () -> Unit,
    private val onCommissionCheck: () -> Unit,
    private val onNavigateToNetworkProfiles: () -> Unit,
    private val privacyMode: Boolean,
    private val onTogglePrivacyMode: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        // Passes the stored values unchanged, so new wallets or privacy mode take effect only
        // through a new instance; unlike WalletPagerItem, this call supplies an explicit modifier
        // last.
        WalletPager(
            wallets,
            initialFocusedProfileId,
            onWalletPageSettled,
            onBalanceCheck,
            onCommissionCheck,
            onNavigateToNetworkProfiles,
            privacyMode,
            onTogglePrivacyMode,
            modifier,
        )
    }
}

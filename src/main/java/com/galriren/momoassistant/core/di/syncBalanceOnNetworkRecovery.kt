package com.galriren.momoassistant.core.di

import com.galriren.momoassistant.core.finance.balance.BalanceSyncTrigger

/** Relance la synchronisation du solde au retour du réseau. */
suspend fun syncBalanceOnNetworkRecovery(container: AppContainer) {
    // Passes NETWORK_RECOVERY as the trigger; exceptions propagate to the caller uncaught.
    container.balanceSynchronizationService.onTriggered(BalanceSyncTrigger.NETWORK_RECOVERY)
}

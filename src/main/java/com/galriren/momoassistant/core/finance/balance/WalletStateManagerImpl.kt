/*
 * Forwards every event to BalanceSynchronizationService as a trigger and exposes that service's
 * own state flow, so reads show what it last published; only ManualCheck also writes data, via
 * BalanceEngine.
 */
package com.galriren.momoassistant.core.finance.balance

import kotlinx.coroutines.flow.StateFlow

/**
 * Wallet façade implementation.
 * Translates FinancialEvents into balance synchronization triggers.
 */
class WalletStateManagerImpl(
    private val balanceSynchronizationService: BalanceSynchronizationService,
    private val balanceEngine: BalanceEngine
) : WalletStateManager {

    override val walletStates: StateFlow<Map<String, BalanceState>> =
        balanceSynchronizationService.walletStates

    override fun getWalletState(simId: String): BalanceState? {
        return walletStates.value[simId]
    }

    override suspend fun recordEvent(event: FinancialEvent) {
        // Exhaustive over the sealed type, so a new event kind fails to compile until handled
        // here.
        when (event) {
            is FinancialEvent.UssdCompleted -> {
                // The event's sim, amount and reference are not passed on; only the trigger kind
                // is.
                balanceSynchronizationService.onTriggered(BalanceSyncTrigger.TRANSACTION_COMPLETED)
            }
            is FinancialEvent.SmsReceived -> {
                balanceSynchronizationService.onTriggered(BalanceSyncTrigger.SNAPSHOT_UPDATED)
            }
            is FinancialEvent.ManualCheck -> {
                // Ingest verified balance snap directly through engine.
                balanceEngine.recordManualCheck(
                    balance = event.balance,
                    simId = event.simId,
                    operator = null,
                    nowMillis = event.atMillis
                )
                // Sent after the engine call returns, so the snapshot is already recorded when the
                // sync starts.
                balanceSynchronizationService.onTriggered(BalanceSyncTrigger.SNAPSHOT_UPDATED)
            }
            is FinancialEvent.ReservationReleased -> {
                balanceSynchronizationService.onTriggered(BalanceSyncTrigger.TRANSACTION_COMPLETED)
            }
        }
    }
}

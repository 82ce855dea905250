package com.galriren.momoassistant.core.finance.balance

import kotlinx.coroutines.flow.StateFlow

/**
 * Façade for reading wallet states per SIM and recording financial events.
 */
interface WalletStateManager {
    val walletStates: StateFlow<Map<String, BalanceState>>

    /**
     * Returns null when no state is held for simId.
     */
    fun getWalletState(simId: String): BalanceState?

    suspend fun recordEvent(event: FinancialEvent)
}

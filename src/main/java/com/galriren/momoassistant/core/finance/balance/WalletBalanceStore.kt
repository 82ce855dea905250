package com.galriren.momoassistant.core.finance.balance

import kotlinx.coroutines.flow.StateFlow

/** Instantanés de solde par SIM. */
interface WalletBalanceStore {
    val allSnapshotsFlow: StateFlow<List<BalanceSnapshot>>
    fun get(simId: String): BalanceSnapshot?
    fun getAll(): List<BalanceSnapshot>
    /** Garde l'instantané sauf si celui déjà connu pour la SIM est plus récent. */
    fun saveIfNewer(snapshot: BalanceSnapshot)
}

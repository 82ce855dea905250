package com.galriren.momoassistant.core.finance.balance

/** Dernier solde vérifié d'une SIM. */
interface BalanceProvider {
    /** Null si aucun solde n'est connu pour [simId]. */
    suspend fun current(simId: String): BalanceSnapshot?
}

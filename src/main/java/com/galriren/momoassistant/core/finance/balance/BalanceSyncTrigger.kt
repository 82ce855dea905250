package com.galriren.momoassistant.core.finance.balance

/** Motif d'une demande de synchronisation du solde. */
enum class BalanceSyncTrigger {
    PERIODIC,
    TRANSACTION_COMPLETED,
    SNAPSHOT_UPDATED,
    NETWORK_RECOVERY
}

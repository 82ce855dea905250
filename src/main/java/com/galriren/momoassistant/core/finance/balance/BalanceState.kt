package com.galriren.momoassistant.core.finance.balance

/** Vue calculée du portefeuille d'une SIM : solde vérifié, retenu, disponible et fraîcheur. */
data class BalanceState(
    val simId: String?,
    val verifiedBalance: Double,
    val heldAmount: Double,
    val availableBalance: Double,
    val confidence: BalanceConfidence,
    val simAttributionConfidence: SimAttributionConfidence,
    val verifiedAtMillis: Long,
    val source: BalanceSource,
    /** Instant du calcul. */
    val computedAtMillis: Long,
    val isStale: Boolean,
    val isSyncing: Boolean,
    val lastSyncAtMillis: Long
)

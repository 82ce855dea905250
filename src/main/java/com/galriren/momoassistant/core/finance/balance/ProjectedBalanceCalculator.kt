package com.galriren.momoassistant.core.finance.balance

import com.galriren.momoassistant.core.finance.records.ExecutionRecord
import com.galriren.momoassistant.core.finance.reservation.FundsReservationService

/** Fiabilité d'un solde selon l'âge de sa dernière vérification. */
enum class BalanceConfidence {
    /** Vérifié il y a moins de 5 min. */
    HIGH,
    /** Vérifié il y a moins d'une heure. */
    MEDIUM,
    LOW
}

/** Certitude de l'attribution du solde à la SIM. */
enum class SimAttributionConfidence {
    /** Lecture portant le subscriptionId de la SIM. */
    CONFIRMED,
    /** SIM déduite (clé sans subscriptionId, téléphone mono-SIM). */
    INFERRED,
    UNKNOWN
}

/** Solde vérifié diminué des fonds retenus. */
data class ProjectedBalance(
    val simId: String?,
    val verifiedBalance: Double,
    val heldAmount: Double,
    val availableBalance: Double,
    val confidence: BalanceConfidence,
    val simAttributionConfidence: SimAttributionConfidence
)

/**
 * Projection pure : retenu = somme des réservations actives encore dans leur durée de vie,
 * disponible = vérifié − retenu.
 */
object ProjectedBalanceCalculator {
    private const val HIGH_CONFIDENCE_MAX_AGE_MS = 5L * 60 * 1000
    private const val MEDIUM_CONFIDENCE_MAX_AGE_MS = 60L * 60 * 1000

    fun compute(
        snapshot: BalanceSnapshot,
        activeReservations: List<ExecutionRecord>,
        nowMillis: Long
    ): ProjectedBalance {
        val held = activeReservations
            .filter { nowMillis - it.timestamp <= FundsReservationService.RESERVATION_TTL_MILLIS }
            .sumOf { it.amount }
        val age = nowMillis - snapshot.verifiedAtMillis
        val confidence = when {
            age <= HIGH_CONFIDENCE_MAX_AGE_MS -> BalanceConfidence.HIGH
            age <= MEDIUM_CONFIDENCE_MAX_AGE_MS -> BalanceConfidence.MEDIUM
            else -> BalanceConfidence.LOW
        }
        val attribution = when {
            snapshot.simId == null -> SimAttributionConfidence.UNKNOWN
            snapshot.subscriptionId != null -> SimAttributionConfidence.CONFIRMED
            else -> SimAttributionConfidence.INFERRED
        }
        return ProjectedBalance(
            simId = snapshot.simId,
            verifiedBalance = snapshot.balance,
            heldAmount = held,
            availableBalance = snapshot.balance - held,
            confidence = confidence,
            simAttributionConfidence = attribution
        )
    }
}

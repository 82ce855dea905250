package com.galriren.momoassistant.core.security.policy

/** Source de restriction consultée par le moteur d'exécution avant chaque job runtime. */
interface ExecutionRestrictionProvider {
    suspend fun check(): RestrictionDecision
}

/** Décision d'un [ExecutionRestrictionProvider]. */
sealed class RestrictionDecision {
    data object Allowed : RestrictionDecision()
    data class Restricted(val reason: String) : RestrictionDecision()
}

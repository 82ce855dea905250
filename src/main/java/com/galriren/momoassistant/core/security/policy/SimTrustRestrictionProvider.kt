package com.galriren.momoassistant.core.security.policy

import com.galriren.momoassistant.core.security.sim.SimTrustService

/**
 * Restriction d'exécution tant que la confiance SIM présente des menaces bloquantes. Les SIMs
 * pouvant changer à tout moment, elles sont réévaluées avant chaque exécution.
 */
class SimTrustRestrictionProvider(
    private val simTrustService: SimTrustService,
) : ExecutionRestrictionProvider {
    override suspend fun check(): RestrictionDecision {
        val blocking = simTrustService.evaluate().blockingThreats
        return if (blocking.isEmpty()) RestrictionDecision.Allowed
        else RestrictionDecision.Restricted("Confiance SIM insuffisante : ${blocking.joinToString { it.describe() }}")
    }
}

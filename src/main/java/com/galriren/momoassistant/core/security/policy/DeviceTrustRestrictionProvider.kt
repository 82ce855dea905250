/*
 * Turns the current device trust report into a decision through the injected policy, and restricts
 * execution when no report exists.
 */
package com.galriren.momoassistant.core.security.policy

import com.galriren.momoassistant.core.security.trust.DeviceTrustService

/** Restriction d'exécution selon la confiance de l'appareil. */
class DeviceTrustRestrictionProvider(
    private val deviceTrustService: DeviceTrustService,
    private val trustPolicy: RuntimeTrustPolicy,
) : ExecutionRestrictionProvider {
    override suspend fun check(): RestrictionDecision {
        // A missing report restricts execution instead of allowing it.
        val report = deviceTrustService.getCurrentReport()
            ?: return RestrictionDecision.Restricted("Évaluation de confiance de l'appareil indisponible")
        return trustPolicy.decide(report)
    }
}

/*
 * Turns SIM trust changes into security audit events, one event per call. Each public method
 * chooses an event type and a severity, builds a string map, and hands them to log. Threat events
 * add the report score to the threat's own metadata.
 */
package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.core.security.audit.SecurityAuditLogger
import com.galriren.momoassistant.core.security.audit.SecurityEvent
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimTrustReport

/** Audit des événements de confiance SIM, un événement de sécurité par appel. */
class SimTrustAuditUseCase(
    private val securityAuditLogger: SecurityAuditLogger
) {
    /**
     * HIGH whenever the new report has any blocking threat, otherwise LOW, whatever the change in
     * score or level.
     */
    suspend fun auditReportUpdated(old: SimTrustReport?, new: SimTrustReport) = log(
        "SIM_TRUST_UPDATED",
        if (new.blockingThreats.isNotEmpty()) SecuritySeverity.HIGH else SecuritySeverity.LOW,
        mapOf(
            "oldScore" to (old?.score?.toString() ?: "none"),
            "newScore" to new.score.toString(),
            "oldLevel" to (old?.level?.name ?: "none"),
            "newLevel" to new.level.name,
            "threats" to new.threats.joinToString(",") { it.describe() },
        ),
    )

    /**
     * Severity comes from the threat's code, whereas a disappearance is always logged as LOW.
     */
    suspend fun auditThreatAppeared(threat: SimThreat, report: SimTrustReport) =
        log("SIM_THREAT_APPEARED", threat.code.severity, threat.metadata() + ("score" to report.score.toString()))

    suspend fun auditThreatDisappeared(threat: SimThreat, report: SimTrustReport) =
        log("SIM_THREAT_DISAPPEARED", SecuritySeverity.LOW, threat.metadata() + ("score" to report.score.toString()))

    /**
     * Only the exact string "CERTIFIED" gives MEDIUM; every other new status logs HIGH.
     */
    suspend fun auditCertificationChanged(simId: String, old: String?, new: String) = log(
        "SIM_CERTIFICATION_CHANGED",
        if (new == "CERTIFIED") SecuritySeverity.MEDIUM else SecuritySeverity.HIGH,
        mapOf("simId" to simId, "oldStatus" to (old ?: "none"), "newStatus" to new),
    )

    /**
     * Always HIGH, and null identities are written as "none" so the map holds only strings.
     */
    suspend fun auditSwapDetected(simId: String, oldIdentity: String?, newIdentity: String?) = log(
        "SIM_SWAP_DETECTED",
        SecuritySeverity.HIGH,
        mapOf("simId" to simId, "oldIdentity" to (oldIdentity ?: "none"), "newIdentity" to (newIdentity ?: "none")),
    )

    /**
     * The slot is shown 1-based, so logical slot 0 is logged as "1".
     */
    private fun SimThreat.metadata() = mapOf(
        "code" to code.name,
        "slot" to (logicalSlot + 1).toString(),
        "simId" to (simId ?: "none"),
    )

    /**
     * Single exit point, so every event is built the same way.
     */
    private suspend fun log(type: String, severity: SecuritySeverity, metadata: Map<String, String>) =
        securityAuditLogger.log(SecurityEvent(eventType = type, severity = severity, metadata = metadata))
}

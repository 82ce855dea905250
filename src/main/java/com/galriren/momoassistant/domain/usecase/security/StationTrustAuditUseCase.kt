/*
 * Turns station trust changes into security audit events, one per call, all built by log. Every
 * event carries the report's station ids, score, level and active restrictions from
 * StationTrustReport.metadata. Threat and restriction events add their own keys on top. Severity
 * is fixed per event type, except report updates, which depend on restrictions.
 */
package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.core.security.audit.SecurityAuditLogger
import com.galriren.momoassistant.core.security.audit.SecurityEvent
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.station.StationRestriction
import com.galriren.momoassistant.core.security.station.StationThreat
import com.galriren.momoassistant.core.security.station.StationTrustReport

/** Audit des événements de confiance de la station, un événement de sécurité par appel. */
class StationTrustAuditUseCase(
    private val securityAuditLogger: SecurityAuditLogger
) {
    /**
     * HIGH while any restriction is active, LOW otherwise.
     */
    suspend fun auditReportUpdated(old: StationTrustReport?, new: StationTrustReport) = log(
        "STATION_TRUST_UPDATED",
        if (new.restrictions.isNotEmpty()) SecuritySeverity.HIGH else SecuritySeverity.LOW,
        new.metadata() + mapOf(
            "oldScore" to (old?.score?.toString() ?: "none"),
            "oldLevel" to (old?.level?.name ?: "none"),
        ),
    )

    /**
     * Map plus lets right-hand keys win, but the report keys and the threat keys (source, code) do
     * not overlap, so nothing is lost.
     */
    suspend fun auditThreatAppeared(threat: StationThreat, report: StationTrustReport) =
        log("STATION_THREAT_APPEARED", threat.severity, report.metadata() + threat.metadata())

    suspend fun auditThreatDisappeared(threat: StationThreat, report: StationTrustReport) =
        log("STATION_THREAT_DISAPPEARED", SecuritySeverity.LOW, report.metadata() + threat.metadata())

    /**
     * Activation is HIGH, while clearing a restriction is MEDIUM.
     */
    suspend fun auditRestrictionActivated(restriction: StationRestriction, report: StationTrustReport) =
        log("STATION_RESTRICTION_ACTIVATED", SecuritySeverity.HIGH, report.metadata() + ("restriction" to restriction.name))

    suspend fun auditRestrictionCleared(restriction: StationRestriction, report: StationTrustReport) =
        log("STATION_RESTRICTION_CLEARED", SecuritySeverity.MEDIUM, report.metadata() + ("restriction" to restriction.name))

    /**
     * Without a station, both ids are logged as "none"; with no restrictions, the list is an empty
     * string.
     */
    private fun StationTrustReport.metadata() = mapOf(
        "stationId" to (station?.stationId?.toString() ?: "none"),
        "organizationId" to (station?.organizationId?.toString() ?: "none"),
        "score" to score.toString(),
        "level" to level.name,
        "restrictions" to restrictions.joinToString(",") { it.name },
    )

    private fun StationThreat.metadata() = mapOf("source" to source, "code" to code)

    private suspend fun log(type: String, severity: SecuritySeverity, metadata: Map<String, String>) =
        securityAuditLogger.log(SecurityEvent(eventType = type, severity = severity, metadata = metadata))
}

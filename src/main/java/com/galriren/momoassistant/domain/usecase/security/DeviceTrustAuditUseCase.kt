/*
 * Writes one DEVICE_TRUST_UPDATED security event comparing a previous and a new device trust
 * report. Severity follows the first matching rule: a critical active threat gives CRITICAL, a
 * rise in level gives HIGH, newly appeared threat codes give MEDIUM, and LOW otherwise. Values
 * from an absent previous report are logged as "none".
 */
package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.core.security.audit.SecurityAuditLogger
import com.galriren.momoassistant.core.security.audit.SecurityEvent
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.trust.DeviceTrustReport

/** Audit des changements de confiance de l'appareil (niveau, score, nouvelles menaces). */
class DeviceTrustAuditUseCase(
    private val securityAuditLogger: SecurityAuditLogger
) {
    suspend fun auditReportUpdated(old: DeviceTrustReport?, new: DeviceTrustReport) {
        // Codes in the new report minus codes in the old one; with no old report, every active
        // threat counts as new.
        val newThreats = new.activeThreats.map { it.code } - old?.activeThreats?.map { it.code }.orEmpty().toSet()
        val severity = when {
            new.activeThreats.any { it.severity == SecuritySeverity.CRITICAL } -> SecuritySeverity.CRITICAL
            // Levels are compared by their natural order, and a first report with no old one can
            // never reach this HIGH.
            old != null && new.level > old.level -> SecuritySeverity.HIGH
            newThreats.isNotEmpty() -> SecuritySeverity.MEDIUM
            else -> SecuritySeverity.LOW
        }
        securityAuditLogger.log(
            SecurityEvent(
                eventType = "DEVICE_TRUST_UPDATED",
                severity = severity,
                metadata = mapOf(
                    "reportId" to new.reportId,
                    "oldScore" to (old?.score?.toString() ?: "none"),
                    "newScore" to new.score.toString(),
                    "oldLevel" to (old?.level?.name ?: "none"),
                    "newLevel" to new.level.name,
                    "status" to new.status.name,
                    "threats" to new.activeThreats.joinToString(",") { it.code },
                    "newThreats" to newThreats.joinToString(","),
                ),
            ),
        )
    }
}

/*
 * Routes one SIM Trust event to the matching audit method of the container's simTrustAuditUseCase
 * and hands on that event's own fields: old and new report, a threat with its report, a
 * certification status change, or a swap's identities. Each audit call is awaited, and any
 * Exception it throws is caught here, so callers never see audit failures.
 */
package com.galriren.momoassistant.core.di

import android.util.Log
import com.galriren.momoassistant.core.security.sim.SimTrustEvent

/** Transmet chaque événement SIM Trust au cas d'usage d'audit correspondant. */
internal suspend fun auditSimTrustEvent(container: AppContainer, event: SimTrustEvent) {
    try {
        // Branches test the event's runtime type, and each passes only that subtype's fields to
        // its audit call.
        when (event) {
            is SimTrustEvent.ReportUpdated -> {
                container.simTrustAuditUseCase.auditReportUpdated(
                    old = event.oldReport,
                    new = event.newReport
                )
            }
            is SimTrustEvent.ThreatAppeared -> {
                container.simTrustAuditUseCase.auditThreatAppeared(
                    threat = event.threat,
                    report = event.report
                )
            }
            is SimTrustEvent.ThreatDisappeared -> {
                container.simTrustAuditUseCase.auditThreatDisappeared(
                    threat = event.threat,
                    report = event.report
                )
            }
            is SimTrustEvent.CertificationChanged -> {
                container.simTrustAuditUseCase.auditCertificationChanged(
                    simId = event.simId,
                    old = event.oldStatus,
                    new = event.newStatus
                )
            }
            is SimTrustEvent.SwapDetected -> {
                // A swap is audited with both the previous and new identity.
                container.simTrustAuditUseCase.auditSwapDetected(
                    simId = event.simId,
                    oldIdentity = event.oldIdentity,
                    newIdentity = event.newIdentity
                )
            }
        }
    } catch (e: Exception) {
        // The failure is logged with its stack trace and not rethrown, so the function returns
        // normally.
        Log.e("SimTrustAuditor", "Failed to audit SIM Trust event", e)
    }
}

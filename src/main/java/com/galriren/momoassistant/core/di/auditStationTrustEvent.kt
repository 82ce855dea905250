/*
 * Routes one Station Trust event to the matching audit method of the container's
 * stationTrustAuditUseCase. Report updates pass the old and new report, while threats appearing or
 * disappearing and restrictions activated or cleared each pass the item with the current report.
 * Any Exception from the awaited audit call is caught and logged here rather than passed to the
 * caller.
 */
package com.galriren.momoassistant.core.di

import android.util.Log
import com.galriren.momoassistant.core.security.station.StationTrustEvent

/** Transmet chaque événement Station Trust au cas d'usage d'audit correspondant. */
internal suspend fun auditStationTrustEvent(container: AppContainer, event: StationTrustEvent) {
    try {
        // Each branch forwards only the fields of its own event subtype.
        when (event) {
            is StationTrustEvent.ReportUpdated -> {
                container.stationTrustAuditUseCase.auditReportUpdated(
                    old = event.oldReport,
                    new = event.newReport
                )
            }
            is StationTrustEvent.ThreatAppeared -> {
                container.stationTrustAuditUseCase.auditThreatAppeared(
                    threat = event.threat,
                    report = event.report
                )
            }
            is StationTrustEvent.ThreatDisappeared -> {
                container.stationTrustAuditUseCase.auditThreatDisappeared(
                    threat = event.threat,
                    report = event.report
                )
            }
            is StationTrustEvent.RestrictionActivated -> {
                container.stationTrustAuditUseCase.auditRestrictionActivated(
                    restriction = event.restriction,
                    report = event.report
                )
            }
            is StationTrustEvent.RestrictionCleared -> {
                container.stationTrustAuditUseCase.auditRestrictionCleared(
                    restriction = event.restriction,
                    report = event.report
                )
            }
        }
    } catch (e: Exception) {
        // The failure is logged with its stack trace and not rethrown, so the function returns
        // normally.
        Log.e("StationTrustAuditor", "Failed to audit Station Trust event", e)
    }
}

/*
 * Data types for station trust: the current station's identity, threats tagged by source,
 * execution restrictions, the combined report and its change events, an observer, and a publisher
 * that logs each report and keeps the latest. StationTrustServiceImpl compares successive reports
 * field by field and emits the events declared here.
 */
package com.galriren.momoassistant.core.security.station

import android.util.Log
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.trust.TrustLevel

/** Identité de la station courante (propriétaire de l'appareil → agent → station → organisation). */
data class StationMetadata(
    val stationId: Long?,
    val stationName: String?,
    val organizationId: Long,
    val organizationName: String?,
    val userId: Long?,
)

/** Menace de station, issue de la confiance appareil ("DEVICE") ou SIM ("SIM"). */
data class StationThreat(val source: String, val code: String, val severity: SecuritySeverity)

/** Restrictions d'exécution d'une station. */
enum class StationRestriction { DEVICE_UNTRUSTED, SIM_UNTRUSTED }

/**
 * With the default policy, score is the lower of the device and SIM scores, threats are
 * deduplicated, and restrictions come from critical device threats or blocking SIM threats.
 */
data class StationTrustReport(
    val station: StationMetadata?,
    val score: Int,
    val level: TrustLevel,
    val threats: List<StationThreat>,
    val restrictions: List<StationRestriction>,
    val timestamp: Long,
)

/**
 * For one change the service emits ReportUpdated first, then threats appeared, threats
 * disappeared, restrictions activated and restrictions cleared.
 */
sealed class StationTrustEvent {
    data class ReportUpdated(val oldReport: StationTrustReport?, val newReport: StationTrustReport) : StationTrustEvent()
    data class ThreatAppeared(val threat: StationThreat, val report: StationTrustReport) : StationTrustEvent()
    data class ThreatDisappeared(val threat: StationThreat, val report: StationTrustReport) : StationTrustEvent()
    data class RestrictionActivated(val restriction: StationRestriction, val report: StationTrustReport) : StationTrustEvent()
    data class RestrictionCleared(val restriction: StationRestriction, val report: StationTrustReport) : StationTrustEvent()
}

fun interface StationTrustObserver {
    fun onStationTrustChanged(event: StationTrustEvent)
}

interface StationTrustPublisher {
    fun publish(report: StationTrustReport)
}

/** Publication locale : journalise et garde le dernier rapport (aucun envoi backend). */
class StationTrustPublisherImpl : StationTrustPublisher {
    @Volatile var latest: StationTrustReport? = null
        private set

    override fun publish(report: StationTrustReport) {
        latest = report
        // Only the station id, score and restrictions are logged; threats and level are not.
        Log.i("StationTrustPublisher", "Station ${report.station?.stationId} score=${report.score} restrictions=${report.restrictions}")
    }
}

/*
 * Reads the current station, has the trust service evaluate it on every check, and allows
 * execution only when the resulting report lists no restrictions.
 */
package com.galriren.momoassistant.core.security.policy

import com.galriren.momoassistant.core.security.station.StationMetadataProvider
import com.galriren.momoassistant.core.security.station.StationTrustService

/** Restriction d'exécution tant que la station courante a des restrictions actives. */
class StationTrustRestrictionProvider(
    private val stationTrustService: StationTrustService,
    private val stationMetadataProvider: StationMetadataProvider,
) : ExecutionRestrictionProvider {
    override suspend fun check(): RestrictionDecision {
        val station = stationMetadataProvider.getCurrentStation()
        val report = stationTrustService.evaluate(station)
        // The reason names every active restriction, comma-separated, so all causes reach the
        // caller at once.
        return if (report.restrictions.isEmpty()) RestrictionDecision.Allowed
        else RestrictionDecision.Restricted(
            "Station restreinte : ${report.restrictions.joinToString { it.name }}",
        )
    }
}

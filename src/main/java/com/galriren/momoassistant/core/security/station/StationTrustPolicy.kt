package com.galriren.momoassistant.core.security.station

import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.sim.SimTrustReport
import com.galriren.momoassistant.core.security.trust.DeviceTrustReport
import com.galriren.momoassistant.core.security.trust.TrustLevel

/** Combine la confiance appareil et SIM en un rapport de station. */
interface StationTrustPolicy {
    fun combine(station: StationMetadata?, device: DeviceTrustReport, sim: SimTrustReport, now: Long): StationTrustReport
}

/** Le plus faible des deux scores l'emporte ; les menaces bloquantes deviennent des restrictions. */
class DefaultStationTrustPolicy : StationTrustPolicy {
    override fun combine(station: StationMetadata?, device: DeviceTrustReport, sim: SimTrustReport, now: Long): StationTrustReport {
        val score = minOf(device.score, sim.score)
        val level = maxOf(device.level, sim.level) // les niveaux vont du plus sûr au moins sûr
        val threats = device.activeThreats.map { StationThreat("DEVICE", it.code, it.severity) } +
            sim.threats.map { StationThreat("SIM", "${it.code.name}_SLOT_${it.logicalSlot + 1}", it.code.severity) }
        val restrictions = buildList {
            if (device.level == TrustLevel.UNTRUSTED || device.activeThreats.any { it.severity == SecuritySeverity.CRITICAL }) {
                add(StationRestriction.DEVICE_UNTRUSTED)
            }
            if (sim.blockingThreats.isNotEmpty()) add(StationRestriction.SIM_UNTRUSTED)
        }
        return StationTrustReport(station, score, level, threats.distinct(), restrictions, now)
    }
}

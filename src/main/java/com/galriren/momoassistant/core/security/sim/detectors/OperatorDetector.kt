package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/** Signale une SIM dont l'opérateur n'est pas pris en charge (MTN, Moov, Telecel, Celtiis, Orange). */
class OperatorDetector : SimThreatDetector {
    private val supported = listOf("MTN", "MOOV", "TELECEL", "CELTIS", "CELTIIS", "ORANGE")

    override suspend fun detect(sim: SimCardInfo): List<SimThreat> {
        val carrier = sim.carrierName.uppercase()
        return if (supported.none { carrier.contains(it) }) {
            listOf(SimThreat(SimThreatCode.UNSUPPORTED_OPERATOR, sim.logicalSlot, current = sim.carrierName))
        } else emptyList()
    }
}

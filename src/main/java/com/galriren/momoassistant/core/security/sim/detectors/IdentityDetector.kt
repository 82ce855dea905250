package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/** Signale une SIM dont l'identité physique ne peut être établie (abonnement ou opérateur absent). */
class IdentityDetector : SimThreatDetector {
    override suspend fun detect(sim: SimCardInfo): List<SimThreat> =
        if (sim.subscriptionId < 0 || sim.carrierName.isBlank()) {
            listOf(SimThreat(SimThreatCode.INVALID_IDENTITY, sim.logicalSlot, current = sim.subscriptionId.toString()))
        } else emptyList()
}

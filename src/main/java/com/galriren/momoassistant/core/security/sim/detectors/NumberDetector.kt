package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/**
 * Signale une SIM sans numéro (MSISDN) vérifiable. [SimCardInfo] ne porte pas de numéro :
 * la menace est informative (gravité faible, non bloquante).
 */
class NumberDetector : SimThreatDetector {
    override suspend fun detect(sim: SimCardInfo): List<SimThreat> =
        listOf(SimThreat(SimThreatCode.NUMBER_UNVERIFIED, sim.logicalSlot))
}

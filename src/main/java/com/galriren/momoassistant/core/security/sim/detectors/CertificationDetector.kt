/*
 * Raises UNCERTIFIED when a SIM's slot has no trusted-SIM record, in which case the threat has no
 * simId or status. It also raises UNCERTIFIED when the record's status differs from CERTIFIED, and
 * then carries the record's simId and status.
 */
package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.data.local.dao.security.TrustedSimDao
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/** Signale une SIM sans enregistrement de confiance pour son emplacement, ou non certifiée. */
class CertificationDetector(private val trustedSimDao: TrustedSimDao) : SimThreatDetector {
    override suspend fun detect(sim: SimCardInfo): List<SimThreat> {
        // With no record, the threat lacks simId and current, so the service never derives a
        // CertificationChanged event from it.
        val record = trustedSimDao.getByLogicalSlot(sim.logicalSlot)
            ?: return listOf(SimThreat(SimThreatCode.UNCERTIFIED, sim.logicalSlot))
        return if (record.certificationStatus != CERTIFIED) {
            listOf(SimThreat(SimThreatCode.UNCERTIFIED, sim.logicalSlot, record.simId, current = record.certificationStatus))
        } else emptyList()
    }

    companion object {
        const val CERTIFIED = "CERTIFIED"
    }
}

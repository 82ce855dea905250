package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.data.local.dao.security.SimSwapDao
import com.galriren.momoassistant.data.local.dao.security.TrustedSimDao
import com.galriren.momoassistant.data.local.entity.security.SimSwapEntity
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/**
 * Compare la SIM présente dans un emplacement avec la SIM de confiance de cet emplacement
 * (abonnement, opérateur). Android masque l'ICCID : l'identité est "abonnement/opérateur".
 * Un nouveau swap est enregistré une seule fois tant que la même SIM reste en place.
 */
class SwapDetector(
    private val trustedSimDao: TrustedSimDao,
    private val simSwapDao: SimSwapDao,
) : SimThreatDetector {
    override suspend fun detect(sim: SimCardInfo): List<SimThreat> {
        val slot = sim.logicalSlot
        val record = trustedSimDao.getByLogicalSlot(slot) ?: return emptyList()
        if (record.subscriptionId == sim.subscriptionId && record.carrierId.equals(sim.carrierName, ignoreCase = true)) {
            return emptyList()
        }
        val oldIdentity = "${record.subscriptionId}/${record.carrierId}"
        val newIdentity = "${sim.subscriptionId}/${sim.carrierName}"
        if (simSwapDao.getLatestForSlot(slot)?.newIdentity != newIdentity) {
            simSwapDao.insert(
                SimSwapEntity(
                    logicalSlot = slot,
                    simId = record.simId,
                    oldIdentity = oldIdentity,
                    newIdentity = newIdentity,
                    detectedAt = System.currentTimeMillis(),
                ),
            )
        }
        return listOf(SimThreat(SimThreatCode.SIM_SWAP, slot, record.simId, oldIdentity, newIdentity))
    }
}

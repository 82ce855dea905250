/*
 * Counts the swap log entries for the slot since "now minus window". It flags FLAPPING when that
 * count exceeds maxSwaps, keeping the count as the threat's current value.
 */
package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.data.local.dao.security.SimSwapDao
import com.galriren.momoassistant.domain.model.sim.SimCardInfo
import kotlin.time.Duration

/** Signale un emplacement dont le nombre de swaps sur [window] dépasse [maxSwaps]. */
class FlappingDetector(
    private val simSwapDao: SimSwapDao,
    private val maxSwaps: Int,
    private val window: Duration,
) : SimThreatDetector {
    override suspend fun detect(sim: SimCardInfo): List<SimThreat> {
        val since = System.currentTimeMillis() - window.inWholeMilliseconds
        val swaps = simSwapDao.countSince(sim.logicalSlot, since)
        // The test is strictly greater: with maxSwaps 3, three swaps in the window pass and a
        // fourth triggers the threat.
        return if (swaps > maxSwaps) {
            listOf(SimThreat(SimThreatCode.FLAPPING, sim.logicalSlot, current = swaps.toString()))
        } else emptyList()
    }
}

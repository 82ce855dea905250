/*
 * Flags UNSUPPORTED_COUNTRY when a SIM's country ISO is missing or matches no Country isoCode. The
 * raw, unconverted value is kept in the threat.
 */
package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/** Signale une SIM sans pays ou d'un pays non pris en charge. */
class CountryDetector : SimThreatDetector {
    override suspend fun detect(sim: SimCardInfo): List<SimThreat> {
        // Uppercased before comparison, so a lowercase ISO from the phone still matches an
        // uppercase isoCode.
        val iso = sim.countryIso?.uppercase()
        return if (iso == null || Country.entries.none { it.isoCode == iso }) {
            listOf(SimThreat(SimThreatCode.UNSUPPORTED_COUNTRY, sim.logicalSlot, current = sim.countryIso))
        } else emptyList()
    }
}

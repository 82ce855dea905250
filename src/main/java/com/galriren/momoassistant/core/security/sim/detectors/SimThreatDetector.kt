package com.galriren.momoassistant.core.security.sim.detectors

import com.galriren.momoassistant.core.security.sim.SimThreat
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/** Contrôle de confiance appliqué à chaque SIM présente. */
interface SimThreatDetector {
    suspend fun detect(sim: SimCardInfo): List<SimThreat>
}

/** Emplacement logique d'une SIM (0 pour SIM 1, 1 pour SIM 2), comme dans trusted_sims. */
val SimCardInfo.logicalSlot: Int get() = if (slot == SimSlot.SIM_1) 0 else 1

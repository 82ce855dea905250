package com.galriren.momoassistant.core.sim

import com.galriren.momoassistant.domain.model.sim.SimSelectionResult

/** Cartes SIM présentes dans le téléphone. */
interface SimInfoProvider {
    fun getAvailableSims(): SimSelectionResult
}

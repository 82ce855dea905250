package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.sim.SimCardInfo
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult

/** SIM présente dans un slot ; null si le slot est vide ou la permission refusée. */
class ResolveActiveSimForSlotUseCase(
    private val simInfoProvider: SimInfoProvider
) {
    suspend operator fun invoke(slot: SimSlot): SimCardInfo? {
        val result = simInfoProvider.getAvailableSims() as? SimSelectionResult.Available ?: return null
        return result.simCards.firstOrNull { it.slot == slot }
    }
}

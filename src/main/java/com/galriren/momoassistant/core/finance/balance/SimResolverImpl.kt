package com.galriren.momoassistant.core.finance.balance

import com.galriren.momoassistant.core.finance.SimIdentity
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult

/**
 * Adaptateur autour de [SimInfoProvider] : retrouve le slot d'un subscriptionId. Une lecture
 * sans identifiant est attribuée à la SIM unique d'un téléphone mono-SIM.
 */
class SimResolverImpl(
    private val simInfoProvider: SimInfoProvider
) : SimResolver {
    override fun resolveSimId(simId: String?, subscriptionId: Int?): String? {
        val sims = (simInfoProvider.getAvailableSims() as? SimSelectionResult.Available)?.simCards.orEmpty()
        if (subscriptionId != null) {
            val sim = sims.firstOrNull { it.subscriptionId == subscriptionId }
            return if (sim != null) SimIdentity.of(sim.slot.ordinal, subscriptionId) else simId
        }
        if (simId != null) return simId
        val only = sims.singleOrNull() ?: return null
        return SimIdentity.of(only.slot.ordinal, only.subscriptionId)
    }
}

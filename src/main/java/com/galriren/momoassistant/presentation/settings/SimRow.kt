/*
 * One SIM slot's screen row: cardInfo is null without a detected card, associatedProfile without a
 * link.
 */
package com.galriren.momoassistant.presentation.settings

import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

data class SimRow(
    val slot: SimSlot,
    val cardInfo: SimCardInfo?,
    val associatedProfile: NetworkProfile?
)

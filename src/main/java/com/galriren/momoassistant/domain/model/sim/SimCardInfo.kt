/*
 * Pairs a SIM slot with its subscription id, carrier name and optional country code.
 */
package com.galriren.momoassistant.domain.model.sim

import com.galriren.momoassistant.domain.model.SimSlot

data class SimCardInfo(
    val slot: SimSlot,
    val subscriptionId: Int,
    val carrierName: String,
    val countryIso: String? = null
)

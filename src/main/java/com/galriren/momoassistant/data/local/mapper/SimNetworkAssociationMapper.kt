/*
 * Converts SIM-to-network-profile associations between stored and domain form, keeping the SIM
 * slot as its enum constant name.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.SimNetworkAssociationEntity
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.model.SimSlot

/**
 * There is no fallback here, unlike the organization countries: a slot string that matches no
 * SimSlot constant makes valueOf throw IllegalArgumentException and the read fails.
 */
fun SimNetworkAssociationEntity.toDomain(): SimNetworkAssociation {
    return SimNetworkAssociation(
        simSlot = SimSlot.valueOf(this.simSlot),
        networkProfileId = this.networkProfileId,
        updatedAt = updatedAt
    )
}

fun SimNetworkAssociation.toEntity(): SimNetworkAssociationEntity {
    return SimNetworkAssociationEntity(
        simSlot = this.simSlot.name,
        networkProfileId = this.networkProfileId,
        updatedAt = this.updatedAt
    )
}

/*
 * Maps each SIM slot, keyed as text, to a network profile id that may be null, with the time of
 * the last update.
 */
package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sim_network_associations")
data class SimNetworkAssociationEntity(
    @PrimaryKey val simSlot: String,
    val networkProfileId: Long?,
    val updatedAt: Long,
)

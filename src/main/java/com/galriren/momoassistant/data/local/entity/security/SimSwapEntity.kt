package com.galriren.momoassistant.data.local.entity.security

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Changement de SIM observé dans un emplacement logique. */
@Entity(tableName = "sim_swaps")
data class SimSwapEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val logicalSlot: Int,
    val simId: String?,
    val oldIdentity: String?,
    val newIdentity: String?,
    val detectedAt: Long,
)

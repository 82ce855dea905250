package com.galriren.momoassistant.data.local.entity.security

import androidx.room.Entity
import androidx.room.PrimaryKey

/** SIM de confiance, une par emplacement logique une fois certifiée. */
@Entity(tableName = "trusted_sims")
data class TrustedSimEntity(
    @PrimaryKey val simId: String,
    val simFingerprint: String?,
    val deviceBindingId: String?,
    val stationId: Long?,
    val carrierId: String,
    val countryCode: String?,
    val subscriptionId: Int,
    val logicalSlot: Int,
    val physicalSlot: Int,
    val simIdentityStatus: String,
    val certificationSource: String,
    val certificationStatus: String,
    val firstSeenAt: Long,
    val lastUpdatedAt: Long,
)

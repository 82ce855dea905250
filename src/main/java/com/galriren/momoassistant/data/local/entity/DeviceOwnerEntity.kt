package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une ligne par attribution de l'appareil ; le propriétaire actif est la ligne isActive = 1.
 */
@Entity(tableName = "device_owners")
data class DeviceOwnerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val organizationId: Long,
    val userId: Long?,
    val isActive: Boolean,
)

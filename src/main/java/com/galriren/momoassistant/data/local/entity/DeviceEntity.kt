package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Enregistrement runtime local de cet appareil (une seule ligne) ; les secrets restent dans
 * RuntimeDevicePrefs. status = nom de RuntimeStatus.
 */
@Entity(tableName = "runtime_device")
data class DeviceEntity(
    @PrimaryKey val id: Long = 0,
    val deviceCode: String?,
    val status: String,
    val updatedAt: Long,
)

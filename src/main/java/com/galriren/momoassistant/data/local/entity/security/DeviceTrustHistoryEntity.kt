/*
 * Room row that records one change in a device's trust status and the reason for it.
 */
package com.galriren.momoassistant.data.local.entity.security

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * If actor or timestamp is left out, actor becomes SYSTEM and timestamp becomes the object's
 * creation time in milliseconds.
 */
@Entity(tableName = "device_trust_history")
data class DeviceTrustHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deviceIdentifier: String,
    val previousStatus: String,
    val newStatus: String,
    val reason: String,
    val actor: String = "SYSTEM",
    val timestamp: Long = System.currentTimeMillis()
)

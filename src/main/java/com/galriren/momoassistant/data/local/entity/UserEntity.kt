/*
 * Room row for a user who belongs to an organization and optionally to a station.
 */
package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite still lets several rows share a null phoneNumber under this unique index.
 */
@Entity(
    tableName = "users",
    indices = [Index(value = ["phoneNumber"], unique = true)]
)
data class UserEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val organizationId: Long,
    val stationId: Long? = null,
    val displayName: String,
    val phoneNumber: String?,
    val role: String,
    val email: String?,
    val createdAt: Long
)

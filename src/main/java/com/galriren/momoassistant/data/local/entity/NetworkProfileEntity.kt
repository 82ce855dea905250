package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Profil réseau ; country = nom de constante Country.
 */
@Entity(tableName = "network_profiles")
data class NetworkProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val country: String,
    val operatorLabel: String,
    val providerCode: String?,
    val isEnabled: Boolean,
)

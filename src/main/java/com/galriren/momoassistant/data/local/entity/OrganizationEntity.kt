package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Les pays sont stockés par nom de constante Country.
 */
@Entity(tableName = "organizations")
data class OrganizationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val organizationCode: String,
    val status: String,
    val logoUri: String?,
    val primaryCountry: String?,
    val secondaryCountry: String?,
    val createdAt: Long,
)

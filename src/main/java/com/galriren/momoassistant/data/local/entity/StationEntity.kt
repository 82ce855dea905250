/*
 * Each station belongs to one organization. Deleting that organization deletes its stations
 * through the cascading foreign key, and the organizationId index keeps per-organization queries
 * from scanning the whole table.
 */
package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "stations",
    foreignKeys = [
        ForeignKey(
            entity = OrganizationEntity::class,
            parentColumns = ["id"],
            childColumns = ["organizationId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("organizationId")]
)
data class StationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val organizationId: Long,
    val name: String,
    val createdAt: Long
)

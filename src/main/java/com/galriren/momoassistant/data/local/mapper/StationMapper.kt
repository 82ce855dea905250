/*
 * Copies stations field by field between the stored entity and the domain model; no field needs
 * conversion, so the two directions mirror each other exactly.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.StationEntity
import com.galriren.momoassistant.domain.model.Station

fun StationEntity.toDomain(): Station {
    return Station(
        id = id,
        organizationId = organizationId,
        name = name,
        createdAt = createdAt
    )
}

fun Station.toEntity(): StationEntity {
    return StationEntity(
        id = id,
        organizationId = organizationId,
        name = name,
        createdAt = createdAt
    )
}

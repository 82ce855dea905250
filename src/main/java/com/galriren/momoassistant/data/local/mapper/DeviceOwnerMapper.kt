/*
 * Copies device owner fields one to one between the Room row and the domain model, with no
 * conversion either way.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.DeviceOwnerEntity
import com.galriren.momoassistant.domain.model.DeviceOwner

fun DeviceOwnerEntity.toDomain(): DeviceOwner =
    DeviceOwner(id = id, organizationId = organizationId, userId = userId, isActive = isActive)

fun DeviceOwner.toEntity(): DeviceOwnerEntity =
    DeviceOwnerEntity(id = id, organizationId = organizationId, userId = userId, isActive = isActive)

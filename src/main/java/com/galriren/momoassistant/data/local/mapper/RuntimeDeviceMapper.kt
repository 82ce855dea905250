package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.DeviceEntity
import com.galriren.momoassistant.domain.model.RuntimeDevice
import com.galriren.momoassistant.domain.model.RuntimeStatus

/** Un statut inconnu redevient UNREGISTERED. */
fun DeviceEntity.toDomain(): RuntimeDevice = RuntimeDevice(
    id = id,
    deviceCode = deviceCode,
    status = RuntimeStatus.entries.firstOrNull { it.name == status } ?: RuntimeStatus.UNREGISTERED,
    updatedAt = updatedAt
)

fun RuntimeDevice.toEntity(): DeviceEntity =
    DeviceEntity(id = id, deviceCode = deviceCode, status = status.name, updatedAt = updatedAt)

package com.galriren.momoassistant.domain.model

/** Agent et organisation qui opèrent cet appareil ; une seule ligne active à la fois. */
data class DeviceOwner(
    val id: Long = 0,
    val organizationId: Long,
    val userId: Long?,
    val isActive: Boolean
)

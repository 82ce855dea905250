/*
 * Converts users between the stored entity and the domain model, copying every field and storing
 * the role as its UserRole constant name.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.UserEntity
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.model.UserRole

/**
 * A stored role string must match a UserRole constant exactly, including case. Otherwise valueOf
 * throws IllegalArgumentException and the user cannot be loaded.
 */
fun UserEntity.toDomain(): User {
    return User(
        id = id,
        organizationId = organizationId,
        stationId = stationId,
        displayName = displayName,
        phoneNumber = phoneNumber,
        role = UserRole.valueOf(role),
        email = email,
        createdAt = createdAt
    )
}

fun User.toEntity(): UserEntity {
    return UserEntity(
        id = id,
        organizationId = organizationId,
        stationId = stationId,
        displayName = displayName,
        phoneNumber = phoneNumber,
        role = role.name,
        email = email,
        createdAt = createdAt
    )
}

/*
 * User record tied to an organization, with optional station and contact fields.
 */
package com.galriren.momoassistant.domain.model

/**
 * createdAt takes the clock time when each instance is built.
 */
data class User(
    val id: Long = 0,
    val organizationId: Long,
    val stationId: Long? = null,
    val displayName: String,
    val phoneNumber: String? = null,
    val role: UserRole = UserRole.AGENT,
    val email: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)

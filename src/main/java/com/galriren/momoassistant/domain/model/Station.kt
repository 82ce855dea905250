/*
 * Holds a named station belonging to an organization, stamped with creation time.
 */
package com.galriren.momoassistant.domain.model

/**
 * Omitted id becomes 0; omitted createdAt becomes current epoch milliseconds.
 */
data class Station(
    val id: Long = 0,
    val organizationId: Long,
    val name: String,
    val createdAt: Long = System.currentTimeMillis()
)

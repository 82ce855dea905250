package com.galriren.momoassistant.domain.model.security

/** Запись audit trail для device trust transitions. */
data class DeviceTrustHistoryEntry(
    val id: Long = 0,
    val deviceIdentifier: String,
    val previousStatus: DeviceTrustStatus,
    val newStatus: DeviceTrustStatus,
    val reason: String,
    val actor: String = "SYSTEM",
    val timestamp: Long = System.currentTimeMillis()
)

package com.galriren.momoassistant.domain.model.security

/** Entrée de l'historique des transitions de confiance de l'appareil. */
data class DeviceTrustHistoryEntry(
    val id: Long = 0,
    val deviceIdentifier: String,
    val previousStatus: DeviceTrustStatus,
    val newStatus: DeviceTrustStatus,
    val reason: String,
    val actor: String = "SYSTEM",
    val timestamp: Long = System.currentTimeMillis()
)

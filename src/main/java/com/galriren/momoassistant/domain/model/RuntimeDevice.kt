package com.galriren.momoassistant.domain.model

/** Enregistrement runtime de cet appareil ; [deviceCode] est apposé sur chaque transaction. */
data class RuntimeDevice(
    val id: Long = 0,
    val deviceCode: String? = null,
    val status: RuntimeStatus = RuntimeStatus.UNREGISTERED,
    val updatedAt: Long = System.currentTimeMillis()
)

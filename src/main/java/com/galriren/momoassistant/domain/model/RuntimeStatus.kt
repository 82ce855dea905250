package com.galriren.momoassistant.domain.model

/** État d'enregistrement de cet appareil auprès de la passerelle runtime. */
enum class RuntimeStatus {
    UNREGISTERED,
    PROVISIONING_REQUIRED,
    REGISTERED,
    ONLINE,
    OFFLINE,
    BUSY
}

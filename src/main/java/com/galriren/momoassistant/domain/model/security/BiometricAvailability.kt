package com.galriren.momoassistant.domain.model.security

/** Reflet de BiometricManager.canAuthenticate ; DEVICE_CREDENTIAL_ONLY : pas de biométrie forte mais un verrouillage d'écran. */
enum class BiometricAvailability {
    AVAILABLE, NO_HARDWARE, HARDWARE_UNAVAILABLE, NONE_ENROLLED, DEVICE_CREDENTIAL_ONLY, UNSUPPORTED
}

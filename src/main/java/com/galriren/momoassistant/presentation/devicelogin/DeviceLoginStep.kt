package com.galriren.momoassistant.presentation.devicelogin

/**
 * Each constant is one screen of the device login shell. DeviceLoginUiState starts at WELCOME
 * unless another step is set.
 */
enum class DeviceLoginStep {
    /** Welcome screen. */
    WELCOME,
    /** Organization selection / creation. */
    ORGANIZATION_SETUP,
    /** Accessibility + notification permissions guide. */
    PERMISSIONS_GUIDE,
    /** Phone permission step, separate from [PERMISSIONS_GUIDE]. */
    PHONE_PERMISSION,
    /** SIM detection result screen. */
    SIM_DETECTION,
    /** Agent security setup screen (access PIN + biometric preference). */
    SECURITY_SETUP,
    /** Product tour walkthrough. */
    PRODUCT_TOUR,
    /** Provisioning complete. */
    READY,
    ORGANIZATION,
    USER,
    ACCESS_PIN_UNLOCK,
    /** Step where an organization exists but has no code yet. */
    ORGANIZATION_CODE_BACKFILL,
}

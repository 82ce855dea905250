/*
 * Enrolls a device by asking the trust lifecycle engine to move it to APPROVED, and returns the
 * engine's transition result unchanged.
 */
package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.core.security.devicetrust.DeviceTrustLifecycleEngine
import com.galriren.momoassistant.domain.model.security.DeviceTrustStatus

/**
 * Enrôlement d'un nouvel appareil via le moteur de cycle de vie.
 */
class DeviceEnrollmentUseCase(
    private val lifecycleEngine: DeviceTrustLifecycleEngine
) {
    /**
     * The reason has a default initial-enrollment text. No actor is passed here, unlike in
     * revocation.
     */
    suspend operator fun invoke(
        deviceIdentifier: String,
        reason: String = "Enrôlement initial de l'appareil"
    ): DeviceTrustLifecycleEngine.TransitionResult =
        lifecycleEngine.transitionDeviceStatus(
            deviceIdentifier = deviceIdentifier,
            targetStatus = DeviceTrustStatus.APPROVED,
            reason = reason
        )
}

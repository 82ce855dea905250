/*
 * Revokes a device by asking the lifecycle engine to move it to REVOKED with a reason and an
 * actor, and returns the engine's transition result unchanged.
 */
package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.core.security.devicetrust.DeviceTrustLifecycleEngine
import com.galriren.momoassistant.domain.model.security.DeviceTrustStatus

/**
 * Révocation / désenregistrement d'un appareil.
 */
class DeviceRevocationUseCase(
    private val lifecycleEngine: DeviceTrustLifecycleEngine
) {
    /**
     * The reason has no default, unlike in enrollment. The actor defaults to "SYSTEM" when the
     * caller names none.
     */
    suspend operator fun invoke(
        deviceIdentifier: String,
        reason: String,
        actor: String = "SYSTEM"
    ): DeviceTrustLifecycleEngine.TransitionResult =
        lifecycleEngine.transitionDeviceStatus(
            deviceIdentifier = deviceIdentifier,
            targetStatus = DeviceTrustStatus.REVOKED,
            reason = reason,
            actor = actor
        )
}

package com.galriren.momoassistant.core.security.devicetrust

import com.galriren.momoassistant.domain.model.security.DeviceTrustHistoryEntry
import com.galriren.momoassistant.domain.model.security.DeviceTrustStatus
import com.galriren.momoassistant.domain.repository.security.DeviceTrustHistoryRepository

class DeviceTrustLifecycleEngine(
    private val deviceTrustHistoryRepository: DeviceTrustHistoryRepository
) {
    sealed class TransitionResult {
        data class Success(val newStatus: DeviceTrustStatus) : TransitionResult()
        data class Rejected(val reason: String) : TransitionResult()
    }

    // In-memory cache of the current status per device.
    private val currentStatuses = mutableMapOf<String, DeviceTrustStatus>()

    suspend fun transitionDeviceStatus(
        deviceIdentifier: String,
        targetStatus: DeviceTrustStatus,
        reason: String,
        actor: String = "SYSTEM"
    ): TransitionResult {
        // A device with no cached status takes the newest status of its history (newest first),
        // so a revocation outlives a restart; a device with no history is NEW.
        val currentStatus = currentStatuses[deviceIdentifier]
            ?: deviceTrustHistoryRepository.getHistoryForDevice(deviceIdentifier).firstOrNull()?.newStatus
            ?: DeviceTrustStatus.NEW

        // Asking for the current status succeeds without writing history, even when that status is
        // REVOKED or ARCHIVED.
        if (currentStatus == targetStatus) {
            return TransitionResult.Success(targetStatus)
        }

        if (!isTransitionAllowed(currentStatus, targetStatus)) {
            return TransitionResult.Rejected("Transition de $currentStatus vers $targetStatus non autorisée.")
        }

        // Log transition to history
        deviceTrustHistoryRepository.insert(
            DeviceTrustHistoryEntry(
                deviceIdentifier = deviceIdentifier,
                previousStatus = currentStatus,
                newStatus = targetStatus,
                reason = reason,
                actor = actor
            )
        )
        // The cache changes only after the history insert returns, so an exception from insert
        // leaves the status unchanged.
        currentStatuses[deviceIdentifier] = targetStatus
        return TransitionResult.Success(targetStatus)
    }

    /**
     * REVOKED and ARCHIVED allow no outgoing transition, and nothing may move to NEW.
     */
    fun isTransitionAllowed(from: DeviceTrustStatus, to: DeviceTrustStatus): Boolean {
        // Terminal states: ARCHIVED and REVOKED
        if (from == DeviceTrustStatus.REVOKED || from == DeviceTrustStatus.ARCHIVED) return false

        return when (to) {
            DeviceTrustStatus.NEW -> false // Cannot go back to NEW
            DeviceTrustStatus.PENDING_VERIFICATION -> from == DeviceTrustStatus.NEW || from == DeviceTrustStatus.DEGRADED
            DeviceTrustStatus.APPROVED -> from == DeviceTrustStatus.NEW || from == DeviceTrustStatus.PENDING_VERIFICATION || from == DeviceTrustStatus.DEGRADED || from == DeviceTrustStatus.BLOCKED
            DeviceTrustStatus.DEGRADED -> from == DeviceTrustStatus.APPROVED || from == DeviceTrustStatus.PENDING_VERIFICATION
            DeviceTrustStatus.BLOCKED -> from == DeviceTrustStatus.APPROVED || from == DeviceTrustStatus.DEGRADED || from == DeviceTrustStatus.PENDING_VERIFICATION
            // Sources REVOKED and ARCHIVED have already returned false, so this holds for every
            // other source.
            DeviceTrustStatus.REVOKED -> true // Can revoke from any non-terminal state
            DeviceTrustStatus.ARCHIVED -> from == DeviceTrustStatus.REVOKED || from == DeviceTrustStatus.BLOCKED // Archive after revocation or block
        }
    }
}

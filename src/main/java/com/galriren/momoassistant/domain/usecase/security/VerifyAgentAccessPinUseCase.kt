package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.core.security.AgentPinHasher
import com.galriren.momoassistant.core.security.SecurePinEraser
import com.galriren.momoassistant.domain.model.security.VerifyAgentAccessPinResult
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository

open class VerifyAgentAccessPinUseCase(
    private val agentAccessPinRepository: AgentAccessPinRepository
) {
    /**
     * PIN en [CharArray] : effacé en [finally] après vérification (y compris si [AgentPinHasher] lève).
     * L’appelant ne doit plus réutiliser ce tableau après l’appel.
     */
    open suspend operator fun invoke(userId: Long, pin: CharArray): VerifyAgentAccessPinResult = try {
        // A missing hash and salt yields NotConfigured rather than InvalidPin.
        val (hash, salt) = agentAccessPinRepository.getHashAndSalt(userId)
            ?: return VerifyAgentAccessPinResult.NotConfigured
        val ok = AgentPinHasher.matches(pin, salt, hash)
        if (ok) VerifyAgentAccessPinResult.Success
        else VerifyAgentAccessPinResult.InvalidPin
    } finally {
        // Runs on every exit, including the early NotConfigured return inside try, so the PIN is
        // erased even when no hash exists.
        SecurePinEraser.wipe(pin)
    }
}

package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository

/** Invalide la session biométrique : le prochain déverrouillage gateway exigera une confirmation. */
class ClearBiometricSessionUseCase(
    private val biometricSessionRepository: BiometricSessionRepository
) {
    operator fun invoke() {
        biometricSessionRepository.invalidate()
    }
}

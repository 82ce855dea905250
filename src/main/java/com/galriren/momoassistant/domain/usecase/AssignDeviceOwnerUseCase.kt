package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.DeviceOwner
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import kotlinx.coroutines.flow.first

/** Fait de (organisation, utilisateur) le seul propriétaire actif de l'appareil. */
class AssignDeviceOwnerUseCase(
    private val deviceOwnerRepository: DeviceOwnerRepository
) {
    suspend operator fun invoke(organizationId: Long, userId: Long) {
        // Toutes les lignes actives sont désactivées avant l'insertion de la nouvelle.
        deviceOwnerRepository.getAll().first()
            .filter { it.isActive }
            .forEach { deviceOwnerRepository.update(it.copy(isActive = false)) }
        deviceOwnerRepository.insert(
            DeviceOwner(organizationId = organizationId, userId = userId, isActive = true)
        )
    }
}

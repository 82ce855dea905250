package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.usecase.security.SeedDefaultAgentPermissionsUseCase

/**
 * Enregistre un utilisateur, lui accorde les permissions d'agent par défaut et crée les profils
 * réseau par défaut des pays de son organisation.
 */
class CreateUserUseCase(
    private val userRepository: UserRepository,
    private val seedDefaultAgentPermissionsUseCase: SeedDefaultAgentPermissionsUseCase,
    private val seedDefaultNetworkProfilesUseCase: SeedDefaultNetworkProfilesUseCase,
    private val organizationRepository: OrganizationRepository
) {
    /** @return l'identifiant du nouvel utilisateur. */
    suspend operator fun invoke(user: User): Long {
        val userId = userRepository.insert(user)
        seedDefaultAgentPermissionsUseCase(userId, user.role)
        val organization = organizationRepository.getById(user.organizationId)
        seedDefaultNetworkProfilesUseCase(
            listOfNotNull(organization?.primaryCountry, organization?.secondaryCountry)
        )
        return userId
    }
}

package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Profils avec lesquels l'agent peut opérer : les profils activés, ceux liés à une SIM en tête
 * (ordre des slots), les autres ensuite dans l'ordre du dépôt.
 */
class GetActiveNetworkProfilesUseCase(
    private val networkProfileRepository: NetworkProfileRepository,
    private val simNetworkAssociationRepository: SimNetworkAssociationRepository
) {
    operator fun invoke(): Flow<List<NetworkProfile>> =
        combine(
            networkProfileRepository.getAll(),
            simNetworkAssociationRepository.getAll()
        ) { profiles, associations ->
            val linkedIds = associations.sortedBy { it.simSlot.ordinal }.mapNotNull { it.networkProfileId }
            val enabled = profiles.filter { it.isEnabled }
            val linked = linkedIds.distinct().mapNotNull { id -> enabled.firstOrNull { it.id == id } }
            linked + (enabled - linked.toSet())
        }
}

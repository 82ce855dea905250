package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import kotlinx.coroutines.flow.first

/**
 * Résout, pour l'étape SelectSim, le mot-clé et l'index de slot (0/1) de la SIM liée au profil,
 * ainsi que son subscriptionId (clé des réservations). Sans liaison, rend le mot-clé donné.
 */
class ResolveSimCarrierKeywordUseCase(
    private val simNetworkAssociationRepository: SimNetworkAssociationRepository,
    private val resolveActiveSimForSlotUseCase: ResolveActiveSimForSlotUseCase
) {
    data class Result(val carrierKeyword: String, val slotIndex: Int?, val subscriptionId: Int?)

    suspend operator fun invoke(profile: NetworkProfile, carrierKeyword: String): Result {
        val association = simNetworkAssociationRepository.getAll().first()
            .firstOrNull { it.networkProfileId == profile.id }
            ?: return Result(carrierKeyword, null, null)
        val sim = resolveActiveSimForSlotUseCase(association.simSlot)
        // Le nom d'opérateur de la SIM présente sert de mot-clé dans le sélecteur de SIM.
        val keyword = sim?.carrierName?.takeIf { it.isNotBlank() } ?: carrierKeyword
        return Result(keyword, association.simSlot.ordinal, sim?.subscriptionId)
    }
}

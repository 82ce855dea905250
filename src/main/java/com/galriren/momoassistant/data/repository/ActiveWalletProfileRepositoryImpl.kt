package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.domain.model.ActiveWalletProfile
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import com.galriren.momoassistant.domain.usecase.GetActiveNetworkProfilesUseCase
import com.galriren.momoassistant.domain.usecase.ResolveActiveSimForSlotUseCase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Compose les portefeuilles actifs : profil actif + slot lié + SIM présente dans ce slot
 * + PIN enregistré ou non. Ré-émet quand les profils, les liens SIM ou les PIN enregistrés changent.
 */
class ActiveWalletProfileRepositoryImpl(
    private val getActiveNetworkProfilesUseCase: GetActiveNetworkProfilesUseCase,
    private val simNetworkAssociationRepository: SimNetworkAssociationRepository,
    private val pinVaultRepository: PinVaultRepository,
    private val resolveActiveSimForSlotUseCase: ResolveActiveSimForSlotUseCase,
) : ActiveWalletProfileRepository {

    override fun getActiveWallets(): Flow<List<ActiveWalletProfile>> =
        combine(getActiveNetworkProfilesUseCase(), simNetworkAssociationRepository.getAll(), pinVaultRepository.observeProfileIds()) { profiles, links, pinProfileIds ->
            profiles.map { profile ->
                val slot = links.firstOrNull { it.networkProfileId == profile.id }?.simSlot
                ActiveWalletProfile(
                    id = profile.id,
                    profile = profile,
                    simSlot = slot,
                    simCard = slot?.let { resolveActiveSimForSlotUseCase(it) },
                    hasPin = profile.id in pinProfileIds
                )
            }
        }
}

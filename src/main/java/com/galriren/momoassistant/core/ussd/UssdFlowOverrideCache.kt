package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Cache en mémoire des ajustements utilisateur sur les séquences USSD de base, pour que
 * `getFlow` reste synchrone. Tenu à jour dans [scope] ; seuls les ajustements des profils
 * existants sont gardés (ceux d'un profil supprimé sont écartés).
 */
class UssdFlowOverrideCache(
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository,
    scope: CoroutineScope,
) {
    private val overrides = combine(
        networkProfileRepository.getAll(),
        ussdFlowConfigRepository.getAll(),
    ) { profiles, configs ->
        val profileIds = profiles.map { it.id }.toSet()
        configs.filter { it.networkProfileId in profileIds && it.steps.isNotEmpty() }
            .associate { (it.networkProfileId to it.transactionType) to UssdFlow(it.transactionType, it.steps) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Séquence ajustée pour ce profil et ce type, null s'il n'y en a pas. */
    fun overrideFor(networkProfileId: Long?, type: TransactionType): UssdFlow? =
        networkProfileId?.let { overrides.value[it to type] }
}

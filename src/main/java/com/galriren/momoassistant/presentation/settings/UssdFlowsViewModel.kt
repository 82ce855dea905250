/*
 * Exposes the network profiles together with the set of (profile id, type) pairs that have a
 * stored flow, combined from the two repository flows. The state is recomputed whenever either
 * repository emits, and starts as an empty state until both have emitted. USSD_FLOW_TYPES decides
 * which types get a row on the list screen.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Types exécutés par USSD ; les entrants et externes viennent des SMS et n'ont pas de flux. */
internal val USSD_FLOW_TYPES: List<TransactionType> = TransactionType.entries.filter {
    // All other TransactionType entries are kept, in declaration order.
    it != TransactionType.INCOMING_TRANSFER && it != TransactionType.EXTERNAL_TRANSACTION
}

data class UssdFlowsUiState(
    val profiles: List<NetworkProfile> = emptyList(),
    /** Couples (profil, type) ajustés par l'utilisateur. */
    val customized: Set<Pair<Long, TransactionType>> = emptySet()
)

class UssdFlowsViewModel(
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository
) : ViewModel() {
    /**
     * WhileSubscribed(5_000L) keeps both upstream collections running for five seconds after the
     * last collector leaves, then stops them until a new collector arrives.
     */
    val uiState: StateFlow<UssdFlowsUiState> = combine(
        networkProfileRepository.getAll(),
        ussdFlowConfigRepository.getAll()
    ) { profiles, configs ->
        UssdFlowsUiState(profiles, configs.map { it.networkProfileId to it.transactionType }.toSet())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), UssdFlowsUiState())
}

class UssdFlowsViewModelFactory(
    private val networkProfileRepository: NetworkProfileRepository,
    private val ussdFlowConfigRepository: UssdFlowConfigRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts UssdFlowsViewModel or any of its supertypes; any other class throws.
        if (modelClass.isAssignableFrom(UssdFlowsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UssdFlowsViewModel(networkProfileRepository, ussdFlowConfigRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

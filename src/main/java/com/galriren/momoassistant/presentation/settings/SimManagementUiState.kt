package com.galriren.momoassistant.presentation.settings

import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult

/** État de l'écran SIM : une ligne par slot, profils proposés, résultat brut de la lecture des SIM. */
data class SimManagementUiState(
    val rows: List<SimRow> = emptyList(),
    val availableProfiles: List<NetworkProfile> = emptyList(),
    val simResult: SimSelectionResult? = null,
    val isLoading: Boolean = true
)

/*
 * Builds the SIM settings screen state by joining detected SIM cards, stored network profiles and
 * saved slot-to-profile links into one row per SIM slot. It also saves new links through the
 * association repository. A save makes that repository's flow emit, which recomputes uiState, so
 * state is never set directly. Auto-detection reads the latest uiState and saves matches.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SimManagementViewModel(
    private val simInfoProvider: SimInfoProvider,
    private val networkProfileRepository: NetworkProfileRepository,
    private val simNetworkAssociationRepository: SimNetworkAssociationRepository
) : ViewModel() {
    /**
     * Only the change of value matters, since combine ignores it. SIM cards are read on each
     * recompute rather than observed, so refresh() is needed to pick up card changes.
     */
    private val refreshTrigger = MutableStateFlow(0)

    // Rebuilt whenever profiles or associations change, or when refresh() bumps the trigger
    val uiState: StateFlow<SimManagementUiState> = combine(
        networkProfileRepository.getAll(),
        simNetworkAssociationRepository.getAll(),
        refreshTrigger
    ) { profiles, associations, _ ->
        val simResult = simInfoProvider.getAvailableSims()
        // Any result other than Available gives no cards, but simResult is still kept in the
        // state.
        val simCards = (simResult as? SimSelectionResult.Available)?.simCards ?: emptyList()

        val simCardMap = simCards.associateBy { it.slot }
        // If several associations share a slot, associate keeps the last one in list order.
        val associationMap = associations.associate { it.simSlot to it.networkProfileId }
        val profileMap = profiles.associateBy { it.id }

        // There is a row for every SimSlot even without a card; e.g. with two slots and one card,
        // the other row has null cardInfo. A link whose profile id is not in the profiles list
        // gives a null associatedProfile.
        val simRows = SimSlot.entries.map { slot ->
            SimRow(
                slot = slot,
                cardInfo = simCardMap[slot],
                associatedProfile = associationMap[slot]?.let { id -> profileMap[id] }
            )
        }

        SimManagementUiState(
            simRows,
            profiles,
            simResult,
            false
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000L),
        initialValue = SimManagementUiState()
    )

    fun refresh() {
        refreshTrigger.value += 1
    }

    fun onAssociate(slot: SimSlot, profile: NetworkProfile) {
        // The save is not awaited; the new link reaches the UI only through the association flow.
        viewModelScope.launch {
            simNetworkAssociationRepository.save(
                SimNetworkAssociation(simSlot = slot, networkProfileId = profile.id, System.currentTimeMillis())
            )
        }
    }

    // Links each unassociated SIM to the first profile whose operator label appears in its carrier name
    fun onDetectSims() {
        viewModelScope.launch {
            // A single snapshot is used, so links saved during this pass do not change later rows.
            val currentUiState = uiState.value
            for (row in currentUiState.rows) {
                if (row.associatedProfile == null) {
                    val carrierName = row.cardInfo?.carrierName
                    if (!carrierName.isNullOrBlank()) {
                        // Case-insensitive substring test; the first profile in list order wins,
                        // e.g. carrier "Xyz Mobile" matches label "xyz".
                        val matchedProfile = currentUiState.availableProfiles.find { profile ->
                            carrierName.contains(profile.operatorLabel, ignoreCase = true)
                        }
                        if (matchedProfile != null) {
                            onAssociate(row.slot, matchedProfile)
                        }
                    }
                }
            }
        }
    }
}

package com.galriren.momoassistant.presentation.station

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.model.Station
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

data class StationUiState(
    val organization: Organization? = null,
    val stations: List<Station> = emptyList(),
    /** Agents par station (clé null = agents sans station). */
    val usersByStation: Map<Long?, List<User>> = emptyMap(),
    val isLoading: Boolean = true
)

/** Stations de l'organisation du propriétaire de l'appareil, avec leurs agents. */
@OptIn(ExperimentalCoroutinesApi::class)
class StationViewModel(
    private val stationRepository: StationRepository,
    private val organizationRepository: OrganizationRepository,
    deviceOwnerRepository: DeviceOwnerRepository,
    userRepository: UserRepository
) : ViewModel() {
    val uiState: StateFlow<StationUiState> = deviceOwnerRepository.getActive()
        .flatMapLatest { owner ->
            if (owner == null) {
                flowOf(StationUiState(isLoading = false))
            } else {
                combine(
                    stationRepository.observeStationsForOrganization(owner.organizationId),
                    userRepository.getByOrganization(owner.organizationId)
                ) { stations, users ->
                    StationUiState(
                        organization = organizationRepository.getById(owner.organizationId),
                        stations = stations,
                        usersByStation = users.groupBy { it.stationId },
                        isLoading = false
                    )
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), StationUiState())

    fun addStation(name: String) {
        val organization = uiState.value.organization ?: return
        viewModelScope.launch { stationRepository.insert(Station(organizationId = organization.id, name = name.trim())) }
    }

    fun renameStation(station: Station, name: String) {
        viewModelScope.launch { stationRepository.update(station.copy(name = name.trim())) }
    }

    fun deleteStation(station: Station) {
        viewModelScope.launch { stationRepository.delete(station) }
    }
}

class StationViewModelFactory(
    private val stationRepository: StationRepository,
    private val organizationRepository: OrganizationRepository,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val userRepository: UserRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(StationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return StationViewModel(stationRepository, organizationRepository, deviceOwnerRepository, userRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

package com.galriren.momoassistant.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.data.local.prefs.NetworkProfilePrefs
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

data class NetworkProfilesUiState(
    val profiles: List<NetworkProfile> = emptyList(),
    val defaultProfileId: Long? = null
)

/** Profils réseau : liste, ajout/modification, activation et profil par défaut de la prochaine transaction. */
class NetworkProfilesViewModel(
    private val networkProfileRepository: NetworkProfileRepository,
    private val networkProfilePrefs: NetworkProfilePrefs
) : ViewModel() {
    private val defaultProfileId = MutableStateFlow(networkProfilePrefs.lastUsedProfileId)

    val uiState: StateFlow<NetworkProfilesUiState> =
        combine(networkProfileRepository.getAll(), defaultProfileId) { profiles, defaultId ->
            NetworkProfilesUiState(profiles, defaultId)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), NetworkProfilesUiState(defaultProfileId = defaultProfileId.value))

    /** id 0 = nouveau profil. */
    fun saveProfile(profile: NetworkProfile) {
        viewModelScope.launch {
            if (profile.id == 0L) networkProfileRepository.insert(profile) else networkProfileRepository.update(profile)
        }
    }

    fun toggleEnabled(profile: NetworkProfile) {
        viewModelScope.launch { networkProfileRepository.update(profile.copy(isEnabled = !profile.isEnabled)) }
    }

    /** Lu par le formulaire de transaction comme profil de repli (pickDefaultProfile). */
    fun setDefaultForNext(profile: NetworkProfile) {
        networkProfilePrefs.lastUsedProfileId = profile.id
        defaultProfileId.value = profile.id
    }
}

class NetworkProfilesViewModelFactory(
    private val networkProfileRepository: NetworkProfileRepository,
    private val networkProfilePrefs: NetworkProfilePrefs
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(NetworkProfilesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return NetworkProfilesViewModel(networkProfileRepository, networkProfilePrefs) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

package com.galriren.momoassistant.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.usecase.GetCurrentProfileUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** En-tête des paramètres : agent, station et organisation de l'appareil. */
data class SettingsUiState(
    val agentName: String? = null,
    val stationName: String? = null,
    val organizationName: String? = null,
    val isLoading: Boolean = true
)

class SettingsViewModel(
    private val getCurrentProfileUseCase: GetCurrentProfileUseCase
) : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val profile = runCatching { getCurrentProfileUseCase() }.getOrNull()
            _uiState.value = SettingsUiState(
                agentName = profile?.user?.displayName,
                stationName = profile?.station?.name,
                organizationName = profile?.organization?.name,
                isLoading = false
            )
        }
    }
}

class SettingsViewModelFactory(
    private val getCurrentProfileUseCase: GetCurrentProfileUseCase
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(getCurrentProfileUseCase) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

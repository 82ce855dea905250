package com.galriren.momoassistant.presentation.security.devicetrust

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.core.security.trust.DeviceTrustReport
import com.galriren.momoassistant.core.security.trust.DeviceTrustService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class DeviceTrustDetailUiState(
    val report: DeviceTrustReport? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)

/** Détail de confiance de l'appareil : dernier rapport, puis réévaluation à la demande. */
class DeviceTrustDetailViewModel(
    private val deviceTrustService: DeviceTrustService
) : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceTrustDetailUiState())
    val uiState: StateFlow<DeviceTrustDetailUiState> = _uiState.asStateFlow()

    init {
        load { deviceTrustService.getCurrentReport() }
    }

    /** Vide le cache des détecteurs et relance une évaluation complète. */
    fun refresh() {
        load {
            deviceTrustService.invalidateCache()
            deviceTrustService.evaluate()
        }
    }

    private fun load(block: suspend () -> DeviceTrustReport?) {
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            _uiState.value = try {
                DeviceTrustDetailUiState(report = block() ?: _uiState.value.report, isLoading = false)
            } catch (e: Exception) {
                _uiState.value.copy(isLoading = false, errorMessage = e.message ?: "Évaluation impossible")
            }
        }
    }
}

class DeviceTrustDetailViewModelFactory(
    private val deviceTrustService: DeviceTrustService
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(DeviceTrustDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return DeviceTrustDetailViewModel(deviceTrustService) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

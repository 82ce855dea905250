package com.galriren.momoassistant.presentation.security.securitysettings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.domain.model.security.BiometricAvailability
import com.galriren.momoassistant.domain.model.security.PinVaultStatus
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** État du PIN MoMo d'un portefeuille actif. */
data class WalletPinStatus(val profileId: Long, val label: String, val status: PinVaultStatus)

data class SecuritySettingsUiState(
    val pinStatuses: List<WalletPinStatus> = emptyList(),
    val biometricAvailability: BiometricAvailability? = null
)

/** Bloc sécurité des paramètres : PIN enregistré par portefeuille actif et disponibilité biométrique. */
class SecuritySettingsViewModel(
    private val pinVaultRepository: PinVaultRepository,
    private val activeWalletProfileRepository: ActiveWalletProfileRepository,
    private val biometricAuthenticator: BiometricAuthenticator
) : ViewModel() {
    val uiState: StateFlow<SecuritySettingsUiState> = activeWalletProfileRepository.getActiveWallets()
        .map { wallets ->
            SecuritySettingsUiState(
                pinStatuses = wallets.map { wallet ->
                    WalletPinStatus(
                        profileId = wallet.id,
                        label = wallet.profile.name,
                        status = if (pinVaultRepository.get(wallet.id) != null) PinVaultStatus.CONFIGURED else PinVaultStatus.NOT_CONFIGURED
                    )
                },
                biometricAvailability = biometricAuthenticator.availability()
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), SecuritySettingsUiState())
}

class SecuritySettingsViewModelFactory(
    private val pinVaultRepository: PinVaultRepository,
    private val activeWalletProfileRepository: ActiveWalletProfileRepository,
    private val biometricAuthenticator: BiometricAuthenticator
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SecuritySettingsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SecuritySettingsViewModel(pinVaultRepository, activeWalletProfileRepository, biometricAuthenticator) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

package com.galriren.momoassistant.presentation.security.pinsetup

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.galriren.momoassistant.domain.model.ActiveWalletProfile
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.usecase.security.ConfigurePinUseCase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class PinSetupUiState(
    val wallets: List<ActiveWalletProfile> = emptyList(),
    val selected: ActiveWalletProfile? = null,
    val pin: String = "",
    val isSubmitting: Boolean = false,
    val error: String? = null,
    /** Vrai quand la clé a été invalidée : le PIN doit être saisi de nouveau. */
    val keyInvalidated: Boolean = false,
    val isDone: Boolean = false,
)

/** Enregistre le PIN Mobile Money d'un portefeuille, chiffré sous biométrie, dans le coffre. */
class PinSetupViewModel(
    private val configurePinUseCase: ConfigurePinUseCase,
    activeWalletProfileRepository: ActiveWalletProfileRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PinSetupUiState())
    val uiState: StateFlow<PinSetupUiState> = _uiState.asStateFlow()

    init {
        activeWalletProfileRepository.getActiveWallets().onEach { wallets ->
            _uiState.update { s ->
                s.copy(wallets = wallets, selected = wallets.firstOrNull { it.id == s.selected?.id } ?: wallets.firstOrNull())
            }
        }.launchIn(viewModelScope)
    }

    fun onWalletSelected(wallet: ActiveWalletProfile) = _uiState.update { it.copy(selected = wallet, error = null) }

    fun onPinChanged(pin: String) = _uiState.update { it.copy(pin = pin.filter(Char::isDigit), error = null) }

    fun submit(host: FragmentActivity) {
        val state = _uiState.value
        val wallet = state.selected ?: return
        val policy = wallet.profile.country.pinLengthPolicy
        if (state.pin.length !in policy) {
            val expected = if (policy.minLength == policy.maxLength) "${policy.minLength}" else "${policy.minLength} à ${policy.maxLength}"
            _uiState.update { it.copy(error = "Le PIN doit comporter $expected chiffres.") }
            return
        }
        _uiState.update { it.copy(isSubmitting = true, error = null) }
        viewModelScope.launch {
            val pin = state.pin.toCharArray()
            val result = configurePinUseCase(host, wallet.id, wallet.profile.country, pin)
            pin.fill('\u0000')
            _uiState.update {
                when (result.type) {
                    BiometricAuthResultType.SUCCESS -> it.copy(isSubmitting = false, pin = "", isDone = true)
                    BiometricAuthResultType.CANCELLED -> it.copy(isSubmitting = false, error = "Authentification annulée.")
                    BiometricAuthResultType.ERROR -> it.copy(
                        isSubmitting = false,
                        pin = "",
                        keyInvalidated = result.keyInvalidated,
                        error = result.errorMessage ?: "Impossible d'enregistrer le PIN.",
                    )
                }
            }
        }
    }
}

class PinSetupViewModelFactory(
    private val configurePinUseCase: ConfigurePinUseCase,
    private val activeWalletProfileRepository: ActiveWalletProfileRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(PinSetupViewModel::class.java)) {
            return PinSetupViewModel(configurePinUseCase, activeWalletProfileRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

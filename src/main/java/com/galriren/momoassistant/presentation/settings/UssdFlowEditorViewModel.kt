/*
 * Holds the editing state for one (profile id, transaction type) pair. On creation it loads the
 * profile and any stored override, falling back to the catalog sequence for that type. Every edit
 * works on a copy of the step list and publishes a new state. save stores the full list as an
 * override, and resetToDefault deletes the override and recomputes the catalog steps. The factory
 * passes the pair and the repositories into the constructor.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfig
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * transactionType has no default because it is known at creation. isLoading starts true and turns
 * false once init has loaded.
 */
data class UssdFlowEditorUiState(
    val profile: NetworkProfile? = null,
    val transactionType: TransactionType,
    val steps: List<UssdFlowStep> = emptyList(),
    val isCustomized: Boolean = false,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val message: String? = null
)

/** Éditeur d'un flux USSD (profil, type) : étapes modifiables, enregistrement ou retour au catalogue. */
class UssdFlowEditorViewModel(
    private val networkProfileId: Long,
    private val transactionType: TransactionType,
    private val networkProfileRepository: NetworkProfileRepository,
    private val ussdFlowConfigRepository: UssdFlowConfigRepository,
    private val ussdProviderRegistry: UssdProviderRegistry
) : ViewModel() {
    /**
     * The initial state holds only the type; profile and steps are filled in by the coroutine
     * started in init.
     */
    private val _uiState = MutableStateFlow(UssdFlowEditorUiState(transactionType = transactionType))
    val uiState: StateFlow<UssdFlowEditorUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val profile = networkProfileRepository.getById(networkProfileId)
            val override = ussdFlowConfigRepository.get(networkProfileId, transactionType)
            // This copy replaces steps, so any edit made before loading finishes is overwritten.
            _uiState.value = _uiState.value.copy(
                profile = profile,
                steps = override?.steps ?: profile?.let(::catalogSteps).orEmpty(),
                isCustomized = override != null,
                isLoading = false,
                message = if (profile == null) "Profil réseau introuvable" else null
            )
        }
    }

    /**
     * Séquence du catalogue pour ce type. La transaction d'interrogation ne porte pas de profil,
     * de sorte que l'ajustement utilisateur n'est pas appliqué par-dessus.
     */
    private fun catalogSteps(profile: NetworkProfile): List<UssdFlowStep> {
        // The probe uses the profile's matched operator, or the first Operator entry when there is
        // no match, and an amount of 0.0. A catalog with no flow for this probe yields an empty
        // list.
        val probe = Transaction(
            country = profile.country,
            operator = profile.matchedOperator() ?: Operator.entries.first(),
            transactionType = transactionType,
            amount = 0.0
        )
        return ussdProviderRegistry.getCatalog(profile).getFlow(probe)?.steps.orEmpty()
    }

    /**
     * Position-based edits; an index outside the list makes the MutableList call throw.
     */
    fun updateStep(index: Int, step: UssdFlowStep) = editSteps { it[index] = step }

    fun addStep(step: UssdFlowStep) = editSteps { it.add(step) }

    fun removeStep(index: Int) = editSteps { it.removeAt(index) }

    /** Déplace l'étape de [delta] places (-1 = vers le haut). */
    fun moveStep(index: Int, delta: Int) = editSteps {
        // Example: for [A, B, C], moveStep(2, -1) gives target 1, then removes C and inserts it at
        // 1, giving [A, C, B]. An out-of-range target such as moveStep(0, -1) leaves the order
        // unchanged but still publishes a new state and clears the message.
        val target = index + delta
        if (target in it.indices) it.add(target, it.removeAt(index))
    }

    private fun editSteps(edit: (MutableList<UssdFlowStep>) -> Unit) {
        // edit runs on a fresh copy, so the list held by the previous state is never mutated.
        val steps = _uiState.value.steps.toMutableList().also(edit)
        _uiState.value = _uiState.value.copy(steps = steps, message = null)
    }

    fun save() {
        // The steps saved are those in the state at the moment of the call. The profile id comes
        // from the constructor, so saving works even while profile is still null.
        val state = _uiState.value
        viewModelScope.launch {
            _uiState.value = state.copy(isSaving = true)
            ussdFlowConfigRepository.save(UssdFlowConfig(networkProfileId, transactionType, state.steps))
            // Reads the current value rather than the captured one, so only the flags and message
            // change here.
            _uiState.value = _uiState.value.copy(isSaving = false, isCustomized = true, message = "Flux enregistré")
        }
    }

    fun resetToDefault() {
        viewModelScope.launch {
            // The override is deleted before the catalog is recomputed. With no profile loaded,
            // the list ends up empty.
            ussdFlowConfigRepository.delete(networkProfileId, transactionType)
            val profile = _uiState.value.profile
            _uiState.value = _uiState.value.copy(
                steps = profile?.let(::catalogSteps).orEmpty(),
                isCustomized = false,
                message = "Flux du catalogue rétabli"
            )
        }
    }
}

class UssdFlowEditorViewModelFactory(
    private val networkProfileId: Long,
    private val transactionType: TransactionType,
    private val networkProfileRepository: NetworkProfileRepository,
    private val ussdFlowConfigRepository: UssdFlowConfigRepository,
    private val ussdProviderRegistry: UssdProviderRegistry
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts UssdFlowEditorViewModel or any of its supertypes; any other class throws.
        if (modelClass.isAssignableFrom(UssdFlowEditorViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UssdFlowEditorViewModel(
                networkProfileId, transactionType, networkProfileRepository, ussdFlowConfigRepository, ussdProviderRegistry
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

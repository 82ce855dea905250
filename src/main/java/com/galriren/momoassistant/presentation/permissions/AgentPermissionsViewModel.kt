/*
 * Builds the permissions screen state by merging a one-time user lookup with a live stream of the
 * agent's granted permissions. Toggling a permission only writes through the repository, and the
 * screen updates when the observed flow emits again rather than through local state. Loading ends
 * once the user fetch returns, and only failed toggles set the error message.
 */
package com.galriren.momoassistant.presentation.permissions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.model.security.AgentPermission
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.security.AgentPermissionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AgentPermissionsViewModel(
    private val userId: Long,
    private val agentPermissionRepository: AgentPermissionRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    private val _user = MutableStateFlow<User?>(null)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(true)

    /**
     * Created once at construction, but collected only while uiState has subscribers.
     */
    private val _permissionsFlow: Flow<Set<AgentPermission>> =
        agentPermissionRepository.observe(userId)

    /**
     * combine waits until each source has emitted once, so the initial value is shown until
     * observe(userId) first emits. availablePermissions is not passed, so it keeps its default of
     * all constants.
     */
    val uiState: StateFlow<AgentPermissionsUiState> = combine(
        _user,
        _permissionsFlow,
        _errorMessage,
        _isLoading
    ) { user, permissions, error, loading ->
        AgentPermissionsUiState(
            user = user,
            permissions = permissions,
            isLoading = loading && user == null,
            errorMessage = error
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = AgentPermissionsUiState(isLoading = true)
    )

    init {
        viewModelScope.launch {
            // Runs once per view model instance, so the user is fetched a single time.
            _user.value = userRepository.getById(userId)
            _isLoading.value = false
        }
    }

    fun onTogglePermission(permission: AgentPermission, granted: Boolean) {
        viewModelScope.launch {
            try {
                if (granted) {
                    agentPermissionRepository.grant(userId, permission)
                } else {
                    agentPermissionRepository.revoke(userId, permission)
                }
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                _errorMessage.value = e.message ?: "Erreur lors de la mise à jour des permissions."
            }
        }
    }
}

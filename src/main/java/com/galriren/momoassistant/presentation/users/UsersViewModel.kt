/*
 * Exposes users and organizations to the users screen as one state and can add numbered test
 * users. Three repository flows are combined into a StateFlow that runs in viewModelScope while it
 * is collected, and addTestUser reads the latest value of that state to pick an organization and a
 * number.
 */
package com.galriren.momoassistant.presentation.users

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.usecase.CreateUserUseCase
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class UsersViewModel(
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository,
    private val createUserUseCase: CreateUserUseCase,
    private val deviceOwnerRepository: DeviceOwnerRepository,
) : ViewModel() {
    /**
     * The active device owner flow is combined but its value is ignored, so a change there only
     * makes the state emit again. WhileSubscribed keeps the upstream flows running for 5 seconds
     * after the last collector leaves.
     */
    val uiState: StateFlow<UsersUiState> = combine(
        userRepository.getAll(),
        organizationRepository.getAll(),
        deviceOwnerRepository.getActive(),
    ) { users, organizations, _ ->
        UsersUiState(
            users = users,
            organizations = organizations,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000L),
        initialValue = UsersUiState(),
    )

    fun addTestUser() {
        // Returns without doing anything when no organization has been emitted yet, so test users
        // always belong to the first listed organization.
        val firstOrganization = uiState.value.organizations.firstOrNull() ?: return
        viewModelScope.launch {
            // The number comes from the users already in the state, e.g. 3 users gives "Agent test
            // 4".
            val testNumber = uiState.value.users.size + 1
            createUserUseCase(
                User(
                    organizationId = firstOrganization.id,
                    displayName = "Agent test $testNumber",
                ),
            )
        }
    }
}

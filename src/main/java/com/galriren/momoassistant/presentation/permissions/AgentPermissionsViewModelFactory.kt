/*
 * Builds AgentPermissionsViewModel with its user id and two repositories, which a no-argument
 * default factory cannot supply.
 */
package com.galriren.momoassistant.presentation.permissions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.security.AgentPermissionRepository

class AgentPermissionsViewModelFactory(
    private val userId: Long,
    private val agentPermissionRepository: AgentPermissionRepository,
    private val userRepository: UserRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts a request for AgentPermissionsViewModel or any of its
        // supertypes, such as ViewModel itself.
        if (modelClass.isAssignableFrom(AgentPermissionsViewModel::class.java)) {
            return AgentPermissionsViewModel(userId, agentPermissionRepository, userRepository) as T
        }
        // A request for any other view model class fails here instead of returning a wrong type.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

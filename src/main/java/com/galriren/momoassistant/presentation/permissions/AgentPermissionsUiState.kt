/*
 * Snapshot of everything the agent permissions screen renders.
 */
package com.galriren.momoassistant.presentation.permissions

import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.model.security.AgentPermission

/**
 * availablePermissions defaults to every AgentPermission constant in declaration order, and
 * isLoading starts true until the view model reports otherwise.
 */
data class AgentPermissionsUiState(
    val user: User? = null,
    val permissions: Set<AgentPermission> = emptySet(),
    val availablePermissions: List<AgentPermission> = AgentPermission.values().toList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)

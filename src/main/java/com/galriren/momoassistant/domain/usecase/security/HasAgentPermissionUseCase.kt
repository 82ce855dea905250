/*
 * Checks whether a user holds an agent permission by loading that user's permissions from the
 * repository and testing membership.
 */
package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.domain.model.security.AgentPermission
import com.galriren.momoassistant.domain.repository.security.AgentPermissionRepository

class HasAgentPermissionUseCase(
    private val agentPermissionRepository: AgentPermissionRepository
) {
    /**
     * The repository is queried on every call; nothing is cached here.
     */
    suspend operator fun invoke(userId: Long, permission: AgentPermission): Boolean =
        agentPermissionRepository.get(userId).contains(permission)
}

package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.domain.model.UserRole
import com.galriren.momoassistant.domain.model.security.AgentPermission
import com.galriren.momoassistant.domain.repository.security.AgentPermissionRepository

/**
 * Accorde les permissions par défaut à un nouvel utilisateur : toutes sauf la gestion des
 * agents pour un agent, toutes pour les autres rôles.
 */
class SeedDefaultAgentPermissionsUseCase(
    private val agentPermissionRepository: AgentPermissionRepository
) {
    suspend operator fun invoke(userId: Long, role: UserRole = UserRole.AGENT) {
        AgentPermission.entries
            .filter { role != UserRole.AGENT || it != AgentPermission.CAN_MANAGE_AGENTS }
            .forEach { agentPermissionRepository.grant(userId, it) }
    }
}

package com.galriren.momoassistant.data.repository.security

import com.galriren.momoassistant.data.local.dao.security.AgentPermissionDao
import com.galriren.momoassistant.data.local.entity.security.AgentPermissionEntity
import com.galriren.momoassistant.domain.model.security.AgentPermission
import com.galriren.momoassistant.domain.repository.security.AgentPermissionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AgentPermissionRepositoryImpl(
    private val dao: AgentPermissionDao
) : AgentPermissionRepository {

    override fun observe(userId: Long): Flow<Set<AgentPermission>> =
        dao.observeForUser(userId).map { it.toPermissions() }

    override suspend fun get(userId: Long): Set<AgentPermission> =
        dao.getForUser(userId).toPermissions()

    /** Idempotent : une permission déjà accordée est ignorée. */
    override suspend fun grant(userId: Long, permission: AgentPermission) {
        dao.insert(AgentPermissionEntity(userId, permission.name, System.currentTimeMillis()))
    }

    override suspend fun revoke(userId: Long, permission: AgentPermission) {
        dao.delete(userId, permission.name)
    }

    // Les noms inconnus (permission retirée de l'enum) sont ignorés.
    private fun List<AgentPermissionEntity>.toPermissions(): Set<AgentPermission> =
        mapNotNull { row -> AgentPermission.entries.firstOrNull { it.name == row.permission } }.toSet()
}

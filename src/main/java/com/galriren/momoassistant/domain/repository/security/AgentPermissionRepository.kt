/*
 * Stores a set of agent permissions per user: observe exposes a user's set as a Flow, get reads it
 * once, and grant and revoke change one permission of that user at a time.
 */
package com.galriren.momoassistant.domain.repository.security

import com.galriren.momoassistant.domain.model.security.AgentPermission
import kotlinx.coroutines.flow.Flow

interface AgentPermissionRepository {
    fun observe(userId: Long): Flow<Set<AgentPermission>>
    suspend fun get(userId: Long): Set<AgentPermission>
    suspend fun grant(userId: Long, permission: AgentPermission)
    suspend fun revoke(userId: Long, permission: AgentPermission)
}

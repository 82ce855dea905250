/*
 * Grants and revokes per-user permissions stored by name: observeForUser streams a user's grants,
 * getForUser reads them once, insert adds one and delete removes one.
 */
package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.AgentPermissionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AgentPermissionDao {
    @Query("SELECT * FROM agent_permissions WHERE userId = :userId")
    fun observeForUser(userId: Long): Flow<List<AgentPermissionEntity>>

    @Query("SELECT * FROM agent_permissions WHERE userId = :userId")
    suspend fun getForUser(userId: Long): List<AgentPermissionEntity>

    /**
     * IGNORE on the (userId, permission) key keeps the original grantedAt when the same permission
     * is granted again.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: AgentPermissionEntity)

    @Query("DELETE FROM agent_permissions WHERE userId = :userId AND permission = :permission")
    suspend fun delete(userId: Long, permission: String)
}

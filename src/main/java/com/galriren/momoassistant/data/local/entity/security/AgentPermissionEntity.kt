package com.galriren.momoassistant.data.local.entity.security

import androidx.room.Entity

/** Permission accordée à un utilisateur (nom de l'enum AgentPermission). */
@Entity(tableName = "agent_permissions", primaryKeys = ["userId", "permission"])
data class AgentPermissionEntity(
    val userId: Long,
    val permission: String,
    val grantedAt: Long,
)

/*
 * Room row that stores one hashed access PIN and its salt for each user. It is keyed by userId, so
 * a user has at most one row.
 */
package com.galriren.momoassistant.data.local.entity.security

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "agent_access_pins")
data class AgentAccessPinEntity(
    @PrimaryKey val userId: Long,
    val pinHash: ByteArray,
    val salt: ByteArray,
    val updatedAt: Long
) {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AgentAccessPinEntity) return false
        return userId == other.userId &&
            pinHash.contentEquals(other.pinHash) &&
            salt.contentEquals(other.salt) &&
            updatedAt == other.updatedAt
    }

    /**
     * Combines the same four fields as equals, hashing the arrays by content. Two entities holding
     * separate but identical byte arrays therefore hash alike.
     */
    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + pinHash.contentHashCode()
        result = 31 * result + salt.contentHashCode()
        result = 31 * result + updatedAt.hashCode()
        return result
    }
}

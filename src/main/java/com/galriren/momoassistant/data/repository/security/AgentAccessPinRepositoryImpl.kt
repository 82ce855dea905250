/*
 * Persists a user's agent access PIN as a hash and salt through the DAO, keyed by user id, and
 * reads it back either as a configured/not-configured status or as the raw pair.
 */
package com.galriren.momoassistant.data.repository.security

import com.galriren.momoassistant.data.local.dao.security.AgentAccessPinDao
import com.galriren.momoassistant.data.local.entity.security.AgentAccessPinEntity
import com.galriren.momoassistant.domain.model.security.AgentAccessPinStatus
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository

class AgentAccessPinRepositoryImpl(
    private val dao: AgentAccessPinDao
) : AgentAccessPinRepository {

    /**
     * The presence of a stored row alone yields CONFIGURED, and the hash and salt contents are not
     * inspected.
     */
    override suspend fun getStatus(userId: Long): AgentAccessPinStatus =
        if (dao.get(userId) != null) AgentAccessPinStatus.CONFIGURED
        else AgentAccessPinStatus.NOT_CONFIGURED

    override suspend fun save(userId: Long, pinHash: ByteArray, salt: ByteArray) {
        // Each save stamps updatedAt with the current wall-clock milliseconds, so callers supply
        // only the hash and salt.
        dao.save(
            AgentAccessPinEntity(
                userId = userId,
                pinHash = pinHash,
                salt = salt,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Returns null when no row exists, otherwise the pair ordered as hash first and salt second.
     */
    override suspend fun getHashAndSalt(userId: Long): Pair<ByteArray, ByteArray>? {
        val entity = dao.get(userId) ?: return null
        return entity.pinHash to entity.salt
    }

    override suspend fun clear(userId: Long) {
        dao.delete(userId)
    }
}

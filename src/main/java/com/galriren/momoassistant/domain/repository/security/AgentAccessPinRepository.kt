/*
 * Declares per-user storage of a PIN hash and its salt as byte arrays, with clearing and a status
 * query.
 */
package com.galriren.momoassistant.domain.repository.security

import com.galriren.momoassistant.domain.model.security.AgentAccessPinStatus

interface AgentAccessPinRepository {
    suspend fun save(userId: Long, pinHash: ByteArray, salt: ByteArray)

    suspend fun getHashAndSalt(userId: Long): Pair<ByteArray, ByteArray>?

    suspend fun clear(userId: Long)

    suspend fun getStatus(userId: Long): AgentAccessPinStatus
}

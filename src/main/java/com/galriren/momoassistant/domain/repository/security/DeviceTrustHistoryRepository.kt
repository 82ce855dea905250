/*
 * Declares an insert-only log of device trust history entries, keyed by device identifier and
 * readable as a Flow or a one-time list.
 */
package com.galriren.momoassistant.domain.repository.security

import com.galriren.momoassistant.domain.model.security.DeviceTrustHistoryEntry
import kotlinx.coroutines.flow.Flow

interface DeviceTrustHistoryRepository {
    suspend fun insert(entry: DeviceTrustHistoryEntry): Long

    fun observeHistoryForDevice(deviceIdentifier: String): Flow<List<DeviceTrustHistoryEntry>>

    suspend fun getHistoryForDevice(deviceIdentifier: String): List<DeviceTrustHistoryEntry>
}

/*
 * Declares storage operations for device owners: insert returns a Long, and the active owner can
 * be observed as a Flow or read once.
 */
package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.DeviceOwner
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for DeviceOwner operations.
 */
interface DeviceOwnerRepository {
    suspend fun insert(deviceOwner: DeviceOwner): Long
    suspend fun update(deviceOwner: DeviceOwner)
    fun getActive(): Flow<DeviceOwner?>
    suspend fun getActiveOnce(): DeviceOwner?
    fun getAll(): Flow<List<DeviceOwner>>
}

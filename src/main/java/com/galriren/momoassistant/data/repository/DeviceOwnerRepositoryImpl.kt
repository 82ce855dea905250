/*
 * Adapts the device owner DAO to the domain repository by turning entities into domain models on
 * reads and domain models into entities on writes. Both the list flow and the active-owner flow
 * re-map on every emission.
 */
package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.DeviceOwnerDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.DeviceOwner
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DeviceOwnerRepositoryImpl(private val dao: DeviceOwnerDao) : DeviceOwnerRepository {

    override fun getAll(): Flow<List<DeviceOwner>> = dao.getAll().map { it.map { e -> e.toDomain() } }

    /**
     * One-shot read of the active owner, which is null when the DAO returns none.
     */
    override suspend fun getActiveOnce(): DeviceOwner? = dao.getActiveOnce()?.toDomain()

    override fun getActive(): Flow<DeviceOwner?> = dao.getActive().map { it?.toDomain() }

    override suspend fun insert(deviceOwner: DeviceOwner): Long = dao.insert(deviceOwner.toEntity())

    override suspend fun update(deviceOwner: DeviceOwner) = dao.update(deviceOwner.toEntity())
}

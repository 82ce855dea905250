package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.RuntimeDeviceDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.RuntimeDevice
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RuntimeDeviceRepositoryImpl(private val dao: RuntimeDeviceDao) : RuntimeDeviceRepository {

    override suspend fun getCurrentOnce(): RuntimeDevice? = dao.getCurrent()?.toDomain()

    override fun observeCurrent(): Flow<RuntimeDevice?> = dao.observeCurrent().map { it?.toDomain() }

    override suspend fun save(device: RuntimeDevice) = dao.upsert(device.toEntity())
}

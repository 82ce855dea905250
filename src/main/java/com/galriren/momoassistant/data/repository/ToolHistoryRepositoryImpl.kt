package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.ToolHistoryDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.repository.ToolHistoryEntry
import com.galriren.momoassistant.domain.repository.ToolHistoryRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ToolHistoryRepositoryImpl(private val dao: ToolHistoryDao) : ToolHistoryRepository {

    override fun getAll(): Flow<List<ToolHistoryEntry>> = dao.getAll().map { it.map { e -> e.toDomain() } }

    override suspend fun save(entry: ToolHistoryEntry): Long = dao.insert(entry.toEntity())

    override suspend fun clear() = dao.deleteAll()
}

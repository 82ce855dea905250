package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.SimNetworkAssociationDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SimNetworkAssociationRepositoryImpl(private val dao: SimNetworkAssociationDao) : SimNetworkAssociationRepository {

    override fun getAll(): Flow<List<SimNetworkAssociation>> = dao.getAll().map { it.map { e -> e.toDomain() } }

    override suspend fun save(association: SimNetworkAssociation) = dao.upsert(association.toEntity())
}

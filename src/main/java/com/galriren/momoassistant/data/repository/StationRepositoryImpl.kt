/*
 * Exposes station DAO queries as a domain repository, converting between entities and domain
 * models in each direction. Stations are fetched per organization id, either as a flow that
 * re-maps each emitted list or as a one-shot suspend list. Single lookups, inserts, updates and
 * deletes pass straight through.
 */
package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.StationDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.Station
import com.galriren.momoassistant.domain.repository.StationRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StationRepositoryImpl(private val dao: StationDao) : StationRepository {

    override fun observeStationsForOrganization(organizationId: Long): Flow<List<Station>> =
        dao.observeStationsForOrganization(organizationId).map { it.map { e -> e.toDomain() } }

    override suspend fun getStationsForOrganization(organizationId: Long): List<Station> =
        dao.getStationsForOrganization(organizationId).map { it.toDomain() }

    /**
     * Null when no station has that id.
     */
    override suspend fun getById(id: Long): Station? = dao.getById(id)?.toDomain()

    override suspend fun insert(station: Station): Long = dao.insert(station.toEntity())

    override suspend fun update(station: Station) = dao.update(station.toEntity())

    override suspend fun delete(station: Station) = dao.delete(station.toEntity())
}

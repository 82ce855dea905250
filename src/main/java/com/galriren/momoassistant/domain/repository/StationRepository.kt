/*
 * Declares storage operations for stations, which are queried by organization id.
 */
package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.Station
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for Station operations.
 */
interface StationRepository {
    suspend fun insert(station: Station): Long
    suspend fun update(station: Station)
    suspend fun delete(station: Station)
    /**
     * Streams the organization's stations as a Flow, unlike getStationsForOrganization, which
     * suspends and returns a single list.
     */
    fun observeStationsForOrganization(organizationId: Long): Flow<List<Station>>
    suspend fun getStationsForOrganization(organizationId: Long): List<Station>
    suspend fun getById(id: Long): Station?
}

/*
 * Adapts the organization DAO to the domain repository. Each call maps domain models to entities
 * before a write and entities to domain models after a read, and the list flow is re-mapped on
 * every emission.
 */
package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.OrganizationDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.repository.OrganizationRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OrganizationRepositoryImpl(private val dao: OrganizationDao) : OrganizationRepository {

    override fun getAll(): Flow<List<Organization>> = dao.getAll().map { it.map { e -> e.toDomain() } }

    /**
     * Null when no row has that id.
     */
    override suspend fun getById(id: Long): Organization? = dao.getById(id)?.toDomain()

    /**
     * Returns whatever id the DAO insert reports.
     */
    override suspend fun insert(organization: Organization): Long = dao.insert(organization.toEntity())

    override suspend fun update(organization: Organization) = dao.update(organization.toEntity())

    override suspend fun delete(organization: Organization) = dao.delete(organization.toEntity())
}

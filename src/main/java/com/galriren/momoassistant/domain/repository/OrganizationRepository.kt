/*
 * Declares create, update, delete and lookup operations for organizations; getAll streams the full
 * list as a Flow, while getById suspends and may return null.
 */
package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.Organization
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for Organization operations.
 */
interface OrganizationRepository {
    suspend fun insert(organization: Organization): Long
    suspend fun update(organization: Organization)
    suspend fun delete(organization: Organization)
    fun getAll(): Flow<List<Organization>>
    suspend fun getById(id: Long): Organization?
}

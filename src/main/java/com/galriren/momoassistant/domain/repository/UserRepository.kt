/*
 * Declares storage operations for users, listable all together or filtered by organization id,
 * each as a Flow.
 */
package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.User
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for User operations.
 */
interface UserRepository {
    suspend fun insert(user: User): Long
    suspend fun update(user: User)
    suspend fun delete(user: User)
    fun getByOrganization(organizationId: Long): Flow<List<User>>
    fun getAll(): Flow<List<User>>
    suspend fun getById(id: Long): User?
}

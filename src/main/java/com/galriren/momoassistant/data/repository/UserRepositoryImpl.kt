package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.UserDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.repository.UserRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserRepositoryImpl(private val dao: UserDao) : UserRepository {

    override suspend fun insert(user: User): Long = dao.insert(user.toEntity())

    override suspend fun update(user: User) = dao.update(user.toEntity())

    override suspend fun delete(user: User) = dao.delete(user.toEntity())

    override fun getByOrganization(organizationId: Long): Flow<List<User>> =
        dao.getByOrganization(organizationId).map { it.map { e -> e.toDomain() } }

    override fun getAll(): Flow<List<User>> = dao.getAll().map { it.map { e -> e.toDomain() } }

    override suspend fun getById(id: Long): User? = dao.getById(id)?.toDomain()
}

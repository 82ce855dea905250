package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.ContactDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.repository.ContactRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ContactRepositoryImpl(private val dao: ContactDao) : ContactRepository {

    override fun getAll(): Flow<List<Contact>> = dao.getAll().map { it.map { e -> e.toDomain() } }

    override suspend fun getContactById(id: Long): Contact? = dao.getById(id)?.toDomain()

    override suspend fun getByPhone(phone: String): Contact? = dao.getByPhone(phone)?.toDomain()

    override suspend fun insert(contact: Contact): Long = dao.insert(contact.toEntity())

    override suspend fun update(contact: Contact) = dao.update(contact.toEntity())

    override suspend fun delete(contact: Contact) = dao.delete(contact.toEntity())
}

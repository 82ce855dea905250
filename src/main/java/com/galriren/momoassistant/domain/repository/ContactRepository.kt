package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.Contact
import kotlinx.coroutines.flow.Flow

/**
 * Carnet de contacts de l'agent.
 */
interface ContactRepository {
    fun getAll(): Flow<List<Contact>>
    suspend fun getContactById(id: Long): Contact?
    /** Contact enregistré sous ce numéro exact, ou null. */
    suspend fun getByPhone(phone: String): Contact?
    suspend fun insert(contact: Contact): Long
    suspend fun update(contact: Contact)
    suspend fun delete(contact: Contact)
}

/*
 * Room access to the contacts table: getAll streams every contact sorted by name without regard to
 * case, and re-emits on each change; lookups by id or phone, insert, update and delete are
 * one-shot suspend calls.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.galriren.momoassistant.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY name COLLATE NOCASE ASC")
    fun getAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ContactEntity?

    @Query("SELECT * FROM contacts WHERE phone = :phone LIMIT 1")
    suspend fun getByPhone(phone: String): ContactEntity?

    @Insert
    suspend fun insert(entity: ContactEntity): Long

    /**
     * Update and delete match rows by primary key, so the entity must carry the id that insert
     * returned.
     */
    @Update
    suspend fun update(entity: ContactEntity)

    @Delete
    suspend fun delete(entity: ContactEntity)
}

/*
 * Room access for organizations: a newest-first Flow of every row, plus a suspend lookup by id and
 * writes matched on the primary key.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.galriren.momoassistant.data.local.entity.OrganizationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OrganizationDao {
    /**
     * Re-emits the full list after every change to the organizations table.
     */
    @Query("SELECT * FROM organizations ORDER BY createdAt DESC")
    fun getAll(): Flow<List<OrganizationEntity>>

    @Query("SELECT * FROM organizations WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): OrganizationEntity?

    @Insert
    suspend fun insert(entity: OrganizationEntity): Long

    @Update
    suspend fun update(entity: OrganizationEntity)

    /**
     * The cascading foreign key declared on stations means deleting an organization also deletes
     * its stations.
     */
    @Delete
    suspend fun delete(entity: OrganizationEntity)
}

/*
 * Station queries scoped to one organization id and sorted by name, in a live form and a one-shot
 * form that share the same filter and order.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.galriren.momoassistant.data.local.entity.StationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StationDao {
    /**
     * Re-emits after any change to the stations table, including changes to other organizations'
     * stations.
     */
    @Query("SELECT * FROM stations WHERE organizationId = :organizationId ORDER BY name ASC")
    fun observeStationsForOrganization(organizationId: Long): Flow<List<StationEntity>>

    @Query("SELECT * FROM stations WHERE organizationId = :organizationId ORDER BY name ASC")
    suspend fun getStationsForOrganization(organizationId: Long): List<StationEntity>

    /**
     * Returns null when no station has this id.
     */
    @Query("SELECT * FROM stations WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): StationEntity?

    @Insert
    suspend fun insert(station: StationEntity): Long

    @Update
    suspend fun update(station: StationEntity)

    @Delete
    suspend fun delete(station: StationEntity)
}

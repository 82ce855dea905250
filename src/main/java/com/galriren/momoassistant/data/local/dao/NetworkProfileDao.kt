/*
 * Room access to network profiles. getAll streams every profile, disabled ones included, and
 * getById reads one. findByProviderCode returns the lowest-id enabled profile for a code, so it
 * never returns a disabled profile.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.galriren.momoassistant.data.local.entity.NetworkProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NetworkProfileDao {
    @Query("SELECT * FROM network_profiles ORDER BY id ASC")
    fun getAll(): Flow<List<NetworkProfileEntity>>

    @Query("SELECT * FROM network_profiles WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): NetworkProfileEntity?

    @Query("SELECT * FROM network_profiles WHERE providerCode = :code AND isEnabled = 1 ORDER BY id ASC LIMIT 1")
    suspend fun findByProviderCode(code: String): NetworkProfileEntity?

    @Insert
    suspend fun insert(entity: NetworkProfileEntity): Long

    @Update
    suspend fun update(entity: NetworkProfileEntity)
}

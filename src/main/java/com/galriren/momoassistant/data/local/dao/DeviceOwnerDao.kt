/*
 * Room access to device owner assignments: getActive streams the active row with the highest id,
 * and getActiveOnce reads it once. If several rows have isActive set, the one with the highest id
 * wins and the others are ignored.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.galriren.momoassistant.data.local.entity.DeviceOwnerEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceOwnerDao {
    @Query("SELECT * FROM device_owners ORDER BY id DESC")
    fun getAll(): Flow<List<DeviceOwnerEntity>>

    @Query("SELECT * FROM device_owners WHERE isActive = 1 ORDER BY id DESC LIMIT 1")
    suspend fun getActiveOnce(): DeviceOwnerEntity?

    /** Ré-émet à chaque changement de la table ; null sans propriétaire actif. */
    @Query("SELECT * FROM device_owners WHERE isActive = 1 ORDER BY id DESC LIMIT 1")
    fun getActive(): Flow<DeviceOwnerEntity?>

    @Insert
    suspend fun insert(entity: DeviceOwnerEntity): Long

    @Update
    suspend fun update(entity: DeviceOwnerEntity)
}

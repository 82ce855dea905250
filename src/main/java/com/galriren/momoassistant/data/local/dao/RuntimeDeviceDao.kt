/*
 * Reads and writes the runtime device row: getCurrent reads it once and observeCurrent streams it,
 * both taking the lowest id.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RuntimeDeviceDao {
    @Query("SELECT * FROM runtime_device ORDER BY id ASC LIMIT 1")
    suspend fun getCurrent(): DeviceEntity?

    @Query("SELECT * FROM runtime_device ORDER BY id ASC LIMIT 1")
    fun observeCurrent(): Flow<DeviceEntity?>

    /**
     * REPLACE overwrites the row with the same id, so writes with the default id 0 keep a single
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DeviceEntity)
}

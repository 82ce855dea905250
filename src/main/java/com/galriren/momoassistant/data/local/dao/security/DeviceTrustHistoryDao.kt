/*
 * Trust history per device identifier. This DAO only inserts entries and reads them back newest
 * first by timestamp, either once or as a Flow.
 */
package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.DeviceTrustHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceTrustHistoryDao {
    /**
     * Returns the id of the new row.
     */
    @Insert
    suspend fun insert(entry: DeviceTrustHistoryEntity): Long

    @Query("SELECT * FROM device_trust_history WHERE deviceIdentifier = :deviceIdentifier ORDER BY timestamp DESC")
    suspend fun getHistoryForDevice(deviceIdentifier: String): List<DeviceTrustHistoryEntity>

    /**
     * Re-emits the full list after any insert into the table, including inserts for other devices.
     */
    @Query("SELECT * FROM device_trust_history WHERE deviceIdentifier = :deviceIdentifier ORDER BY timestamp DESC")
    fun observeHistoryForDevice(deviceIdentifier: String): Flow<List<DeviceTrustHistoryEntity>>
}

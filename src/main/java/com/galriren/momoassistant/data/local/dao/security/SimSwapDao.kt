/*
 * Logs SIM changes per logical slot. getLatestForSlot returns the newest swap, or null when the
 * slot has none. countSince includes a swap detected exactly at since.
 */
package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.SimSwapEntity

@Dao
interface SimSwapDao {
    @Insert
    suspend fun insert(entity: SimSwapEntity): Long

    @Query("SELECT * FROM sim_swaps WHERE logicalSlot = :logicalSlot ORDER BY detectedAt DESC, id DESC LIMIT 1")
    suspend fun getLatestForSlot(logicalSlot: Int): SimSwapEntity?

    @Query("SELECT COUNT(*) FROM sim_swaps WHERE logicalSlot = :logicalSlot AND detectedAt >= :since")
    suspend fun countSince(logicalSlot: Int, since: Long): Int
}

/*
 * Log of tool runs: insert adds an entry, getAll streams entries newest first with id breaking
 * timestamp ties, and deleteAll clears all entries.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.ToolHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ToolHistoryDao {
    @Insert
    suspend fun insert(entity: ToolHistoryEntity): Long

    @Query("SELECT * FROM tool_history ORDER BY createdAt DESC, id DESC")
    fun getAll(): Flow<List<ToolHistoryEntity>>

    @Query("DELETE FROM tool_history")
    suspend fun deleteAll()
}

/*
 * Holds access-pin rows looked up by user id. save uses REPLACE, so a row that conflicts on a key
 * is removed and the new one inserted, instead of the write failing.
 */
package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.AgentAccessPinEntity

@Dao
interface AgentAccessPinDao {
    @Query("SELECT * FROM agent_access_pins WHERE userId = :userId LIMIT 1")
    suspend fun get(userId: Long): AgentAccessPinEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: AgentAccessPinEntity)

    /**
     * After this runs, get returns null for that user.
     */
    @Query("DELETE FROM agent_access_pins WHERE userId = :userId")
    suspend fun delete(userId: Long)
}

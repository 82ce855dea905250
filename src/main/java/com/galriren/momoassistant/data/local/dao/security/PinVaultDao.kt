/*
 * Holds one encrypted PIN row per profileId: save replaces it, get reads it, and observeProfileIds
 * streams which profiles have a PIN.
 */
package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.PinVaultEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PinVaultDao {
    @Query("SELECT * FROM pin_vault WHERE profileId = :profileId LIMIT 1")
    suspend fun get(profileId: Long): PinVaultEntity?

    @Query("SELECT profileId FROM pin_vault")
    fun observeProfileIds(): Flow<List<Long>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: PinVaultEntity)

    /**
     * Removes every stored PIN for every profile, not just one.
     */
    @Query("DELETE FROM pin_vault")
    suspend fun deleteAll()
}

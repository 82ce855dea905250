package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.PinVaultEntity

@Dao
interface PinVaultDao {
    @Query("SELECT * FROM pin_vault WHERE profileId = :profileId LIMIT 1")
    suspend fun get(profileId: Long): PinVaultEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: PinVaultEntity)

    @Query("DELETE FROM pin_vault")
    suspend fun deleteAll()
}

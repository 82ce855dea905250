/*
 * Stores trusted SIMs keyed by simId, looks them up by logical slot, and lists them in slot order.
 */
package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.TrustedSimEntity

@Dao
interface TrustedSimDao {
    @Query("SELECT * FROM trusted_sims WHERE logicalSlot = :logicalSlot LIMIT 1")
    suspend fun getByLogicalSlot(logicalSlot: Int): TrustedSimEntity?

    @Query("SELECT * FROM trusted_sims ORDER BY logicalSlot")
    suspend fun getAll(): List<TrustedSimEntity>

    /**
     * REPLACE on simId overwrites the whole row, including firstSeenAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: TrustedSimEntity)

    /**
     * Changes only the status and the timestamp, matched by simId; this method writes no
     * certification history row.
     */
    @Query("UPDATE trusted_sims SET certificationStatus = :status, lastUpdatedAt = :updatedAt WHERE simId = :simId")
    suspend fun updateCertificationStatus(simId: String, status: String, updatedAt: Long)
}

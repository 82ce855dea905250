/*
 * Stores user overrides of USSD flows keyed by network profile and transaction type. get reads one
 * override, upsert replaces it whole, and delete removes it, leaving no override for that pair.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.UssdFlowConfigEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UssdFlowConfigDao {
    @Query("SELECT * FROM ussd_flow_configs ORDER BY networkProfileId ASC, transactionType ASC")
    fun getAll(): Flow<List<UssdFlowConfigEntity>>

    @Query("SELECT * FROM ussd_flow_configs WHERE networkProfileId = :networkProfileId AND transactionType = :transactionType LIMIT 1")
    suspend fun get(networkProfileId: Long, transactionType: String): UssdFlowConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: UssdFlowConfigEntity)

    /**
     * Deleting a pair that has no row is a no-op.
     */
    @Query("DELETE FROM ussd_flow_configs WHERE networkProfileId = :networkProfileId AND transactionType = :transactionType")
    suspend fun delete(networkProfileId: Long, transactionType: String)
}

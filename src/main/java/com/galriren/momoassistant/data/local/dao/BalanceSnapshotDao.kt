/*
 * Room access to the latest verified balance per SIM: getAll reads every stored snapshot once as a
 * plain list rather than a Flow, and upsert overwrites any row with the same simId.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.BalanceSnapshotEntity

@Dao
interface BalanceSnapshotDao {
    @Query("SELECT * FROM balance_snapshots")
    suspend fun getAll(): List<BalanceSnapshotEntity>

    /** Une ligne par simId : la nouvelle remplace l'ancienne. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: BalanceSnapshotEntity)
}

/*
 * Streams SIM-to-network associations ordered by simSlot. upsert uses REPLACE, so writing an
 * existing key overwrites that row instead of adding a duplicate.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.SimNetworkAssociationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SimNetworkAssociationDao {
    @Query("SELECT * FROM sim_network_associations ORDER BY simSlot ASC")
    fun getAll(): Flow<List<SimNetworkAssociationEntity>>

    /** Remplace le lien précédent du même slot. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SimNetworkAssociationEntity)
}

/*
 * Records incoming transfer events parsed from SMS; with IGNORE, a second insert of the same SMS
 * reference changes nothing.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.galriren.momoassistant.data.local.entity.IncomingTransferEventEntity

@Dao
interface IncomingTransferEventDao {
    /** Renvoie -1 quand la référence SMS est déjà enregistrée. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: IncomingTransferEventEntity): Long
}

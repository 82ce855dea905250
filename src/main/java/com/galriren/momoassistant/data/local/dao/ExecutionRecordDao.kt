/*
 * Append-only ledger of reservation, execution and release records per SIM; active reservations
 * are derived by query rather than stored as a status.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.ExecutionRecordEntity

@Dao
interface ExecutionRecordDao {
    @Insert
    suspend fun insert(entity: ExecutionRecordEntity): Long

    /** Réservations de la SIM dont la référence n'a encore ni EXECUTION ni RELEASE. */
    @Query(
        """
        SELECT * FROM execution_records AS r
        WHERE r.simId = :simId
              AND r.type = 'RESERVATION'
              AND NOT EXISTS (
                  SELECT 1 FROM execution_records AS s
                  WHERE s.reference = r.reference AND s.type IN ('EXECUTION', 'RELEASE')
              )
        ORDER BY r.timestamp ASC
        """
    )
    /**
     * NOT EXISTS matches on reference alone, so an EXECUTION or RELEASE for reference R under any
     * simId closes the RESERVATION for R; results come oldest first.
     */
    suspend fun getActiveReservations(simId: String): List<ExecutionRecordEntity>
}

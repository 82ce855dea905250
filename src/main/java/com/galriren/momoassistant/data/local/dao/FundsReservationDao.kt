/*
 * Persists funds reservations, each keyed by a unique reference. Insert creates the row,
 * updateTransactionId later links it to a transaction, and updateStatus moves it between status
 * names while stamping the update time. getActiveForSim reads the rows still marked ACTIVE for one
 * SIM.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.FundsReservationEntity

@Dao
interface FundsReservationDao {
    @Insert
    suspend fun insert(entity: FundsReservationEntity): Long

    /**
     * A reference that matches no row updates nothing and raises no error.
     */
    @Query("UPDATE funds_reservations SET transactionId = :transactionId WHERE reference = :reference")
    suspend fun updateTransactionId(reference: String, transactionId: Long)

    @Query("SELECT * FROM funds_reservations WHERE transactionId = :transactionId LIMIT 1")
    suspend fun getByTransactionId(transactionId: Long): FundsReservationEntity?

    @Query("SELECT * FROM funds_reservations WHERE reference = :reference LIMIT 1")
    suspend fun getByReference(reference: String): FundsReservationEntity?

    @Query("UPDATE funds_reservations SET status = :status, updatedAtMillis = :updatedAtMillis WHERE reference = :reference")
    suspend fun updateStatus(reference: String, status: String, updatedAtMillis: Long)

    @Query("SELECT * FROM funds_reservations WHERE simId = :simId AND status = 'ACTIVE'")
    suspend fun getActiveForSim(simId: String): List<FundsReservationEntity>
}

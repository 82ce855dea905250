/*
 * Appends certification status changes and reads one SIM's history newest first; when changedAt
 * values are equal, the later insert comes first.
 */
package com.galriren.momoassistant.data.local.dao.security

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.security.SimCertificationHistoryEntity

@Dao
interface SimCertificationHistoryDao {
    @Insert
    suspend fun insert(entity: SimCertificationHistoryEntity): Long

    /** Plus récents d'abord. */
    @Query("SELECT * FROM sim_certification_history WHERE simId = :simId ORDER BY changedAt DESC, id DESC")
    suspend fun getForSim(simId: String): List<SimCertificationHistoryEntity>
}

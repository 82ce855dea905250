/*
 * Stores pipeline checkpoint traces, reads the newest ones as a Flow capped at a limit, and
 * deletes old ones by timestamp.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.DiagnosticTraceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DiagnosticTraceDao {
    @Insert
    suspend fun insert(entity: DiagnosticTraceEntity): Long

    /** Les traces les plus récentes d'abord. */
    @Query("SELECT * FROM diagnostic_traces ORDER BY timestamp DESC, id DESC LIMIT :limit")
    fun getRecent(limit: Int): Flow<List<DiagnosticTraceEntity>>

    /**
     * The comparison is a strict less-than, so a trace stamped exactly at cutoffMillis is kept.
     */
    @Query("DELETE FROM diagnostic_traces WHERE timestamp < :cutoffMillis")
    suspend fun pruneOlderThan(cutoffMillis: Long)
}

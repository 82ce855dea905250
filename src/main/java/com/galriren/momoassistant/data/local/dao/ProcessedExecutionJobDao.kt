/*
 * Deduplicates backend jobs: exists checks whether a jobId is already marked, and insert marks it.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galriren.momoassistant.data.local.entity.ProcessedExecutionJobEntity

@Dao
interface ProcessedExecutionJobDao {
    /** Un job déjà marqué garde sa première date. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: ProcessedExecutionJobEntity)

    /**
     * SQLite returns 0 or 1 here, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM processed_execution_jobs WHERE jobId = :jobId)")
    suspend fun exists(jobId: String): Boolean
}

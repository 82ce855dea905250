package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Job backend déjà exécuté : un job relivré n'est pas exécuté deux fois.
 */
@Entity(tableName = "processed_execution_jobs")
data class ProcessedExecutionJobEntity(
    @PrimaryKey val jobId: String,
    val processedAt: Long,
)

package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Un point de contrôle du pipeline (CHK-xx) ; extra est la map de détails sérialisée en JSON.
 */
@Entity(tableName = "diagnostic_traces", indices = [Index("timestamp")])
data class DiagnosticTraceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val checkpoint: String,
    val source: String,
    val outcome: String,
    val traceId: String?,
    val jobId: String?,
    val sessionId: String?,
    val durationMs: Long?,
    val extra: String?,
)

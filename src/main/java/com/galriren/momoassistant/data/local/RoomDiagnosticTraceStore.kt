/*
 * Persists diagnostic checkpoints as rows through the DAO. record builds the entity synchronously,
 * then inserts it in a coroutine on the given scope, so the call returns before the row is
 * written.
 */
package com.galriren.momoassistant.data.local

import android.util.Log
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import com.galriren.momoassistant.data.local.dao.DiagnosticTraceDao
import com.galriren.momoassistant.data.local.entity.DiagnosticTraceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Trace persistante du pipeline : chaque appel devient une ligne insérée en arrière-plan,
 * sans jamais lever vers l'appelant.
 */
class RoomDiagnosticTraceStore(
    private val dao: DiagnosticTraceDao,
    private val scope: CoroutineScope,
) : DiagnosticTraceStore {

    override fun record(
        checkpoint: String,
        source: DiagnosticSource,
        outcome: String,
        traceId: String?,
        jobId: String?,
        sessionId: String?,
        durationMs: Long?,
        extra: Map<String, Any?>,
    ) {
        // The timestamp is taken at call time, not at insert time. Extra values are stored as
        // their toString, and an empty map becomes a null column.
        val entity = DiagnosticTraceEntity(
            timestamp = System.currentTimeMillis(),
            checkpoint = checkpoint,
            source = source.name,
            outcome = outcome,
            traceId = traceId,
            jobId = jobId,
            sessionId = sessionId,
            durationMs = durationMs,
            extra = if (extra.isEmpty()) null else JSONObject(extra.mapValues { it.value?.toString() }).toString()
        )
        scope.launch {
            try {
                dao.insert(entity)
            } catch (e: Exception) {
                // Insert failures are only logged, so a lost trace never reaches the caller.
                Log.w(TAG, "Trace $checkpoint non enregistrée", e)
            }
        }
    }

    private companion object {
        const val TAG = "RoomDiagnosticTraceStore"
    }
}

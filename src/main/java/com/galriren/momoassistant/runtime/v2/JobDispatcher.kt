package com.galriren.momoassistant.runtime.v2

import android.util.Log
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import java.io.IOException
import org.json.JSONObject

/**
 * Récupère auprès du serveur les jobs assignés à ce runtime et les place en file (PENDING).
 * Déclenché par un message JOB_ASSIGNED, par chaque (re)connexion WebSocket, ou à la main
 * depuis l'écran Runtime.
 */
class JobDispatcher(
    private val apiClient: HustlerPayV2ApiClient,
    private val runtimeDevicePrefs: RuntimeDevicePrefs,
    private val jobQueue: ExecutionJobQueue,
    private val traceStore: DiagnosticTraceStore,
) {
    suspend fun onJobAssigned() {
        drainPendingAssignments()
    }

    suspend fun onConnected() {
        drainPendingAssignments()
    }

    /** Met en file les jobs assignés non encore connus ; renvoie le nombre de jobs ajoutés. Sans identifiants, ne fait rien. */
    suspend fun drainPendingAssignments(): Int {
        if (runtimeDevicePrefs.getJwtToken() == null || runtimeDevicePrefs.getRuntimeId() == null) return 0
        val startedAt = System.currentTimeMillis()
        val jobs = try {
            apiClient.fetchAssignedJobs()
        } catch (e: IOException) {
            Log.w(TAG, "Récupération des jobs échouée : ${e.message}")
            traceStore.record(
                "JOB_FETCH", DiagnosticSource.JOB_ASSIGNED, "FAILED",
                durationMs = System.currentTimeMillis() - startedAt,
                extra = mapOf("error" to e.message),
            )
            return 0
        }
        var added = 0
        for (i in 0 until jobs.length()) {
            val json = jobs.getJSONObject(i)
            val id = json.optString("id").takeIf { it.isNotBlank() } ?: continue
            val payload = json.optJSONObject("payload") ?: JSONObject()
            if (jobQueue.enqueue(ExecutionJob(id = id, payload = payload))) added++
        }
        traceStore.record(
            "JOB_FETCH", DiagnosticSource.JOB_ASSIGNED, "OK",
            durationMs = System.currentTimeMillis() - startedAt,
            extra = mapOf("fetched" to jobs.length(), "enqueued" to added),
        )
        Log.i(TAG, "Jobs récupérés=${jobs.length()} ajoutés=$added")
        return added
    }

    private companion object { const val TAG = "JobDispatcher" }
}

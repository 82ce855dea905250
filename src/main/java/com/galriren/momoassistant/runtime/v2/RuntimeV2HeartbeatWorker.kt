/*
 * Runs as a WorkManager job that asks the bootstrap orchestrator to send one periodic heartbeat.
 */
package com.galriren.momoassistant.runtime.v2

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RuntimeV2HeartbeatWorker(
    context: Context,
    params: WorkerParameters,
    private val bootstrapOrchestrator: BootstrapOrchestrator,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.i(TAG, "doWork() invoked by WorkManager")
        bootstrapOrchestrator.sendPeriodicHeartbeat()
        // Success is returned once the heartbeat call returns. If that call throws, the exception
        // leaves doWork and the work fails.
        return Result.success()
    }

    private companion object {
        const val TAG = "RuntimeV2HeartbeatWorker"
    }
}

package com.galriren.momoassistant.runtime.v2

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Planifie le [RuntimeV2HeartbeatWorker] en travail périodique unique (réseau requis, KEEP,
 * 15 min : le minimum de WorkManager). Le worker est construit par TgaRuntimeWorkerFactory.
 */
class RuntimeV2HeartbeatScheduler(private val context: Context) {

    fun schedule() {
        val request = PeriodicWorkRequestBuilder<RuntimeV2HeartbeatWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel() {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    companion object {
        const val WORK_NAME = "runtime_v2_heartbeat"
    }
}

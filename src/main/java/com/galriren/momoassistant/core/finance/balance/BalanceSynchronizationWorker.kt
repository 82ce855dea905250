/*
 * WorkManager job that sends a PERIODIC balance sync trigger and reports success once onTriggered
 * returns; an exception from it ends the run as a failure.
 */
package com.galriren.momoassistant.core.finance.balance

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class BalanceSynchronizationWorker(
    context: Context,
    params: WorkerParameters,
    private val balanceSynchronizationService: BalanceSynchronizationService
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        balanceSynchronizationService.onTriggered(BalanceSyncTrigger.PERIODIC)
        return Result.success()
    }
}

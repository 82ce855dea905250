package com.galriren.momoassistant.core.finance.balance

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Planifie la synchronisation périodique du solde ([BalanceSynchronizationWorker]). */
class BalanceSynchronizationScheduler(
    private val context: Context
) {
    /** Travail unique périodique ; une planification existante est conservée. */
    fun schedule() {
        val request = PeriodicWorkRequestBuilder<BalanceSynchronizationWorker>(
            SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES
        ).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    internal companion object {
        const val UNIQUE_WORK_NAME = "balance_synchronization"
        /** Minimum de WorkManager pour un travail périodique. */
        const val SYNC_INTERVAL_MINUTES = 15L
    }
}

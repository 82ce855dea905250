/*
 * Runs three use cases in a fixed order: pending reconciliation, then incoming-transfer detection,
 * then external-transaction detection. It logs their counters, waits three seconds and runs the
 * same sequence once more before reporting success. The use cases come in through the constructor
 * rather than the two-argument form WorkManager's default factory instantiates, so a custom
 * WorkerFactory must build this worker.
 */
package com.galriren.momoassistant.core.sms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.galriren.momoassistant.domain.usecase.DetectExternalTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.DetectIncomingTransfersUseCase
import com.galriren.momoassistant.domain.usecase.ReconcilePendingTransactionsUseCase
import kotlinx.coroutines.delay

class SmsReconciliationWorker(
    context: Context,
    params: WorkerParameters,
    private val reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    private val detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase,
    private val detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase
) : CoroutineWorker(context, params) {

    /**
     * Result comes from no counter: the counters are only logged, and success is returned once
     * both passes finish.
     */
    override suspend fun doWork(): Result {
        Log.d(TAG, "doWork() démarré à ${System.currentTimeMillis()}")

        // The three calls run one after another in the same order in both passes; each awaits the
        // previous one before starting.
        val reconcile = reconcilePendingTransactionsUseCase.reconcileAllPending()
        val incoming = detectIncomingTransfersUseCase.detectRecent()
        val external = detectExternalTransactionsUseCase.detectRecent()
        Log.d(
            TAG,
            "doWork() 1re passe terminée : reconcile(resolved=${reconcile.resolvedCount}/${reconcile.totalPending}) " +
                "incoming(newEvents=${incoming.newEventsCount}/${incoming.candidatesScanned}) " +
                "external(newEvents=${external.newTransactionsCount})"
        )

        // Second pass after a short delay, for SMS that arrive slightly late
        delay(RETRY_DELAY_MS)

        // First-pass results are not reused here; each pass calls the use cases afresh and its
        // values only feed the log line.
        val retryReconcile = reconcilePendingTransactionsUseCase.reconcileAllPending()
        val retryIncoming = detectIncomingTransfersUseCase.detectRecent()
        val retryExternal = detectExternalTransactionsUseCase.detectRecent()
        Log.d(
            TAG,
            "doWork() retentative terminée : reconcile(resolved=${retryReconcile.resolvedCount}/${retryReconcile.totalPending}) " +
                "incoming(newEvents=${retryIncoming.newEventsCount}/${retryIncoming.candidatesScanned}) " +
                "external(newEvents=${retryExternal.newTransactionsCount})"
        )
        return Result.success()
    }

    /**
     * Sous Android 11 et moins, un travail expedited tourne en service de premier plan :
     * WorkManager demande alors cette notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // The non-null assertion throws if the system returns no NotificationManager. Creating a
        // channel whose id already exists does not duplicate it, so calling this on every run is
        // fine.
        val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Rapprochement SMS", NotificationManager.IMPORTANCE_LOW)
        )
        // The notification is ongoing, so the user cannot swipe it away while the work holds the
        // foreground.
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Rapprochement des SMS MoMo")
            .setOngoing(true)
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val TAG = "TgaSmsReconciliationWorker"
        /**
         * Pause between the two passes; any increase lengthens every run by the same amount.
         */
        const val RETRY_DELAY_MS = 3_000L
        const val CHANNEL_ID = "sms_reconciliation"
        /**
         * A fixed id, so each run's foreground notification replaces the previous one instead of
         * stacking.
         */
        const val NOTIFICATION_ID = 4201
    }
}

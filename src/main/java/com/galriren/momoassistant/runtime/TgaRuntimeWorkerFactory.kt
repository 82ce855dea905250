/*
 * Builds the app's WorkManager workers with their dependencies passed through constructors.
 * WorkManager passes in the class name of each worker it needs. That name picks one of three
 * worker types, and each gets only the use cases or services it needs. Every worker gets the same
 * dependency instances that were given to this factory.
 */
package com.galriren.momoassistant.runtime

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationService
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationWorker
import com.galriren.momoassistant.core.sms.SmsReconciliationWorker
import com.galriren.momoassistant.domain.usecase.DetectExternalTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.DetectIncomingTransfersUseCase
import com.galriren.momoassistant.domain.usecase.ReconcilePendingTransactionsUseCase
import com.galriren.momoassistant.runtime.v2.BootstrapOrchestrator
import com.galriren.momoassistant.runtime.v2.RuntimeV2HeartbeatWorker

class TgaRuntimeWorkerFactory(
    private val reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    private val detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase,
    private val detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase,
    private val bootstrapOrchestrator: BootstrapOrchestrator,
    private val balanceSynchronizationService: BalanceSynchronizationService,
) : WorkerFactory() {
    /**
     * Matches on the fully qualified class name, so the names used to enqueue work must match
     * these classes exactly. Returning null for any other name lets WorkManager fall back to its
     * default way of creating workers.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? =
        when (workerClassName) {
            // The SMS reconciliation worker gets all three transaction use cases: reconciling
            // pending transactions, detecting incoming transfers and detecting external
            // transactions.
            SmsReconciliationWorker::class.java.name -> SmsReconciliationWorker(
                context = appContext,
                params = workerParameters,
                reconcilePendingTransactionsUseCase = reconcilePendingTransactionsUseCase,
                detectIncomingTransfersUseCase = detectIncomingTransfersUseCase,
                detectExternalTransactionsUseCase = detectExternalTransactionsUseCase,
            )
            // The heartbeat worker only needs the orchestrator that sends the heartbeat.
            RuntimeV2HeartbeatWorker::class.java.name -> RuntimeV2HeartbeatWorker(
                context = appContext,
                params = workerParameters,
                bootstrapOrchestrator = bootstrapOrchestrator,
            )
            // The balance worker gets the synchronization service and nothing else.
            BalanceSynchronizationWorker::class.java.name -> BalanceSynchronizationWorker(
                context = appContext,
                params = workerParameters,
                balanceSynchronizationService = balanceSynchronizationService,
            )
            else -> null
        }
}

package com.galriren.momoassistant.runtime.v2

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionResult
import com.galriren.momoassistant.runtime.v2.engine.ussd.UssdExecutionEngine
import com.galriren.momoassistant.runtime.v2.session.ExecutionPlan
import com.galriren.momoassistant.runtime.v2.session.ExecutionSessionManager
import com.galriren.momoassistant.runtime.v2.session.ExecutionSessionState
import com.galriren.momoassistant.runtime.v2.session.ExecutionStep
import com.galriren.momoassistant.runtime.v2.session.ExecutionStepResult
import com.galriren.momoassistant.runtime.v2.session.SessionOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Exécute un job à la fois : dédup, résolution du contexte, activité au premier plan (réveil de
 * MainActivity si besoin), moteur USSD soumis au trust, puis marquage « traité », rapport du
 * résultat au serveur (gardé et renvoyé à la relivraison tant qu'il n'est pas parti) et
 * publication d'un événement.
 */
class JobExecutionCoordinator(
    private val jobDispatcher: JobDispatcher,
    private val jobQueue: ExecutionJobQueue,
    private val executionContextResolver: JobExecutionContextResolver,
    private val sessionManager: ExecutionSessionManager,
    private val executionEngine: UssdExecutionEngine,
    private val apiClient: HustlerPayV2ApiClient,
    private val runtimeDevicePrefs: RuntimeDevicePrefs,
    private val runtimeEventPublisher: RuntimeEventPublisher,
    private val foregroundActivityProvider: () -> FragmentActivity?,
    private val wakeMainActivity: () -> Unit,
    private val dedupStore: ProcessedExecutionJobStore,
    private val traceStore: DiagnosticTraceStore,
) {
    private val runMutex = Mutex()

    /** Détails du résultat rapportés au serveur, en plus de l'issue de la session. */
    private class JobReport(
        var skipped: Boolean = false,
        var failureCode: String? = null,
        var reference: String? = null,
        var transactionUid: String? = null,
    )

    /** Exécute le prochain job PENDING (après un drain si la file est vide) ; true si un job a été traité. */
    suspend fun executeNextPendingJob(): Boolean = runMutex.withLock {
        if (jobQueue.peekNextPending() == null) jobDispatcher.drainPendingAssignments()
        val report = JobReport()
        val plan = ExecutionPlan(listOf(ExecutionStep { session -> runJob(session.job, report) }))
        val session = sessionManager.processNextPending(planOverride = plan) ?: return@withLock false
        val terminal = session.state.value as? ExecutionSessionState.Terminal ?: return@withLock true
        if (report.skipped) {
            // Job déjà traité : il n'est pas rejoué, seul son résultat resté non rapporté est renvoyé.
            runtimeDevicePrefs.getUnsentJobResult(session.job.id)?.let { postResult(session.job.id, JSONObject(it)) }
            return@withLock true
        }

        val job = session.job
        val result = JSONObject()
            .put("jobId", job.id)
            .put("transactionId", job.payload.optString("transactionId").takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("outcome", terminal.outcome.name)
            .put("reference", report.reference ?: JSONObject.NULL)
            .put("transactionUid", report.transactionUid ?: JSONObject.NULL)
            .put("resultMessage", terminal.detail ?: JSONObject.NULL)
            .put("observedRecipientName", terminal.observedRecipientName ?: JSONObject.NULL)
            .put("failureCode", report.failureCode ?: JSONObject.NULL)
        dedupStore.markProcessed(job.id)
        runtimeDevicePrefs.saveUnsentJobResult(job.id, result.toString())
        postResult(job.id, result)
        traceStore.record(
            "JOB_RESULT", DiagnosticSource.JOB_ASSIGNED, terminal.outcome.name, jobId = job.id,
            sessionId = session.jobId, extra = mapOf("failureCode" to report.failureCode),
        )
        runtimeEventPublisher.publish("JobExecuted", 1, result)
        true
    }

    /** Rapporte le résultat ; sur 401, nouvelle connexion et un seul nouvel essai. Un rapport échoué reste à renvoyer. */
    private suspend fun postResult(jobId: String, result: JSONObject) {
        try {
            try {
                apiClient.reportJobResult(jobId, result)
            } catch (e: HustlerPayApiException) {
                if (e.statusCode != 401 || apiClient.loginAgain() == null) throw e
                apiClient.reportJobResult(jobId, result)
            }
            runtimeDevicePrefs.clearUnsentJobResult(jobId)
        } catch (e: Exception) {
            Log.w(TAG, "Rapport du job $jobId échoué : ${e.message}")
        }
    }

    private suspend fun runJob(job: ExecutionJob, report: JobReport): ExecutionStepResult {
        if (dedupStore.isProcessed(job.id)) {
            report.skipped = true
            Log.i(TAG, "Job ${job.id} déjà traité — ignoré")
            return ExecutionStepResult.Complete(SessionOutcome.CANCELLED, "Job déjà traité")
        }
        val resolved = when (val r = executionContextResolver.resolve(job)) {
            is JobExecutionContextResolver.Result.Unresolvable -> {
                report.failureCode = r.code
                return ExecutionStepResult.Complete(SessionOutcome.FAILED, r.detail)
            }
            is JobExecutionContextResolver.Result.Resolved -> r
        }
        val transaction = resolved.transaction.copy(nodeId = runtimeDevicePrefs.getNodeId())
        report.reference = transaction.reference
        report.transactionUid = transaction.transactionUid

        val activity = awaitForegroundActivity() ?: run {
            report.failureCode = "NO_FOREGROUND_ACTIVITY"
            return ExecutionStepResult.Complete(SessionOutcome.FAILED, "Aucune activité au premier plan pour exécuter le job")
        }
        val outcome = withContext(Dispatchers.Main.immediate) {
            executionEngine.execute(activity, resolved.flow, transaction, resolved.traceId)
        }
        return when (outcome) {
            is UssdExecutionEngine.Outcome.Blocked -> {
                report.failureCode = "TRUST_RESTRICTED"
                ExecutionStepResult.Complete(SessionOutcome.FAILED, outcome.reason)
            }
            is UssdExecutionEngine.Outcome.Executed -> toStepResult(outcome.result, report)
        }
    }

    private fun toStepResult(result: ExecuteUssdTransactionResult, report: JobReport): ExecutionStepResult =
        when (result) {
            is ExecuteUssdTransactionResult.Completed -> {
                val tx = result.transaction
                report.reference = tx.reference
                report.transactionUid = tx.transactionUid
                val outcome = when (tx.status) {
                    TransactionStatus.SUCCESS -> SessionOutcome.SUCCESS
                    TransactionStatus.FAILED -> SessionOutcome.FAILED
                    TransactionStatus.CANCELLED -> SessionOutcome.CANCELLED
                    TransactionStatus.PENDING -> SessionOutcome.PENDING
                }
                ExecutionStepResult.Complete(outcome, tx.resultMessage, tx.observedRecipientName)
            }
            is ExecuteUssdTransactionResult.PinUnavailable -> {
                report.failureCode = "PinUnavailable"
                ExecutionStepResult.Complete(SessionOutcome.FAILED, result.reason)
            }
            is ExecuteUssdTransactionResult.WrongPinLength -> {
                report.failureCode = "WrongPinLength"
                ExecutionStepResult.Complete(
                    SessionOutcome.FAILED,
                    "Longueur du PIN ${result.enteredLength}, attendue ${result.expectedLength}",
                )
            }
            else -> {
                report.failureCode = result.javaClass.simpleName
                ExecutionStepResult.Complete(SessionOutcome.FAILED, result.javaClass.simpleName)
            }
        }

    /** Activité au premier plan ; sinon réveille MainActivity et l'attend brièvement. */
    private suspend fun awaitForegroundActivity(): FragmentActivity? {
        foregroundActivityProvider()?.let { return it }
        withContext(Dispatchers.Main.immediate) { wakeMainActivity() }
        repeat(ACTIVITY_WAIT_STEPS) {
            delay(ACTIVITY_WAIT_STEP_MS)
            foregroundActivityProvider()?.let { return it }
        }
        return null
    }

    private companion object {
        const val TAG = "JobExecutionCoordinator"
        const val ACTIVITY_WAIT_STEPS = 20
        const val ACTIVITY_WAIT_STEP_MS = 250L
    }
}

package com.galriren.momoassistant.domain.usecase

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import com.galriren.momoassistant.core.security.SecurePinEraser
import com.galriren.momoassistant.core.security.TransactionUidGenerator
import com.galriren.momoassistant.core.ussd.ConfirmationParser
import com.galriren.momoassistant.core.ussd.DefaultConfirmationParser
import com.galriren.momoassistant.core.ussd.DefaultUssdResponseParser
import com.galriren.momoassistant.core.ussd.PinHandoffChannel
import com.galriren.momoassistant.core.ussd.ReferenceGenerator
import com.galriren.momoassistant.core.ussd.UssdActionDispatcher
import com.galriren.momoassistant.core.ussd.UssdDebugTrace
import com.galriren.momoassistant.core.ussd.UssdExecutionContext
import com.galriren.momoassistant.core.ussd.UssdExecutionResult
import com.galriren.momoassistant.core.ussd.UssdExecutor
import com.galriren.momoassistant.core.ussd.UssdResponseParser
import com.galriren.momoassistant.core.ussd.UssdResultClassifier
import com.galriren.momoassistant.core.utils.normalizeName
import com.galriren.momoassistant.core.version.VersionManager
import com.galriren.momoassistant.domain.model.RecipientConfirmationPolicy
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.VerificationMethod
import com.galriren.momoassistant.domain.model.recipientConfirmationPolicy
import com.galriren.momoassistant.domain.model.security.UnlockPinResult
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.usecase.security.UnlockPinForTransactionUseCase
import com.galriren.momoassistant.service.accessibility.UssdSessionManager
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Runs one USSD transaction at a time. It unlocks the PIN, inserts a PENDING row, drives the USSD
 * flow, then stores the final status.
 */
class ExecuteUssdTransactionUseCase(
    private val unlockPinForTransactionUseCase: UnlockPinForTransactionUseCase,
    private val transactionRepository: TransactionRepository,
    private val ussdExecutor: UssdExecutor,
    private val ussdSessionManager: UssdSessionManager,
    private val pinHandoffChannel: PinHandoffChannel,
    private val dispatcherProvider: () -> UssdActionDispatcher?,
    // Optional debug trace passed to the executor. Null-safe.
    private val ussdDebugTrace: UssdDebugTrace? = null,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val organizationRepository: OrganizationRepository,
    // Optional recipient confirmation before the PIN is sent. Without a
    // prompter no confirmation callback is given to the executor.
    private val recipientConfirmationPrompter: RecipientConfirmationPrompter? = null,
    // Source of the current device code; null leaves the device code empty.
    private val runtimeDeviceRepository: RuntimeDeviceRepository? = null,
    private val diagnosticTraceStore: DiagnosticTraceStore? = null
) {

    private companion object {
        const val TAG = "TgaExecuteTx"

        /**
         * Filet de sécurité : au-delà de cet âge, le job en cours est considéré
         * comme bloqué et peut être annulé par une nouvelle requête.
         */
        const val STUCK_JOB_THRESHOLD_MS = 180_000L
    }

    // Job en cours et son heure de début, pour la détection de job bloqué.
    @Volatile private var runningJob: Job? = null
    @Volatile private var runningSince: Long = 0L

    /**
     * The Mutex serializes calls on this instance. A second call is refused rather than queued.
     */
    private val executionMutex = Mutex()

    suspend operator fun invoke(
        host: FragmentActivity,
        flow: UssdFlow,
        transaction: Transaction,
        responseParser: UssdResponseParser = DefaultUssdResponseParser,
        // Classifies the answer to the recipient-name confirmation prompt.
        confirmationParser: ConfirmationParser = DefaultConfirmationParser,
        traceId: String? = null
    ): ExecuteUssdTransactionResult {
        // Version lock — bloqué si la version est expirée.
        val platformPolicy = VersionManager.policy
        // The version check runs before the Mutex is touched, so an expired version returns
        // without locking.
        if (!platformPolicy.canPerformTransactions()) {
            return ExecuteUssdTransactionResult.PinUnavailable(
                "Cette version Beta de MoMo Assistant a expiré. " +
                "Veuillez mettre à jour l'application."
            )
        }
        // tryLock() = acquisition atomique : en cas d'échec, le Mutex n'a pas été
        // acquis par cette coroutine et aucun unlock n'y est associé.
        if (!executionMutex.tryLock()) {
            // Filet de sécurité : si un job précédent est resté accroché au Mutex
            // au-delà du seuil, on l'annule et on prend le Mutex.
            // tryRecoverStuckJob() ne fait rien si aucun job n'est suivi.
            if (!tryRecoverStuckJob()) {
                return ExecuteUssdTransactionResult.AnotherTransactionInProgress
            }
        }
        // The caller's Job is recorded so that a later call can cancel this whole invocation if it
        // stays stuck. runningSince is set only after the Mutex is held, so the age counts from
        // the point where the lock is held.
        runningJob = coroutineContext[Job]
        runningSince = System.currentTimeMillis()
        return try {
            executeLocked(host, flow, transaction, responseParser, confirmationParser, traceId)
        } finally {
            // runningJob is cleared before unlock(), so a caller that gets the Mutex next never
            // sees the previous job as still running and never cancels it.
            runningJob = null
            executionMutex.unlock()
        }
    }

    /**
     * Annule le job précédent s'il tourne depuis plus de [STUCK_JOB_THRESHOLD_MS],
     * attend sa fin puis tente de reprendre le Mutex.
     */
    private suspend fun tryRecoverStuckJob(): Boolean {
        val previousJob = runningJob ?: return false
        val ageMs = System.currentTimeMillis() - runningSince
        // The comparison is strict. A job exactly 180 000 ms (3 minutes) old is not treated as
        // stuck yet.
        if (ageMs <= STUCK_JOB_THRESHOLD_MS) return false
        Log.w(TAG, "Transaction précédente bloquée depuis ${ageMs}ms " +
                "(> ${STUCK_JOB_THRESHOLD_MS}ms) — annulation forcée " +
                "(filet de sécurité, ne devrait jamais se déclencher en usage normal)")
        previousJob.cancel()
        // join() waits for the cancelled job's finally block, which releases the Mutex. tryLock()
        // can still fail if another caller takes the Mutex first, and the result is then
        // AnotherTransactionInProgress.
        previousJob.join()
        return executionMutex.tryLock()
    }

    private suspend fun executeLocked(
        host: FragmentActivity,
        flow: UssdFlow,
        transaction: Transaction,
        responseParser: UssdResponseParser,
        confirmationParser: ConfirmationParser,
        traceId: String?
    ): ExecuteUssdTransactionResult {
        val startedAt = System.currentTimeMillis()
        val networkProfileId = transaction.networkProfileId
            ?: return ExecuteUssdTransactionResult.PinUnavailable(
                "Aucun profil de portefeuille associé à cette transaction"
            )

        val unlockResult = unlockPinForTransactionUseCase(host, networkProfileId, transaction.country)
        // KeyInvalidated is checked first. Only Success yields a PIN, and only Failed supplies a
        // message. Any other result gives a null message.
        if (unlockResult is UnlockPinResult.KeyInvalidated) {
            return ExecuteUssdTransactionResult.KeyInvalidated
        }
        val pin = (unlockResult as? UnlockPinResult.Success)?.pin
        if (pin == null) {
            return ExecuteUssdTransactionResult.PinUnavailable(
                (unlockResult as? UnlockPinResult.Failed)?.message
            )
        }
        // Reject a PIN whose length does not match the country policy before dialing.
        val pinLengthPolicy = transaction.country.pinLengthPolicy
        // The entered length is read before the wipe. The expected length reported is the policy's
        // maxLength.
        if (!pinLengthPolicy.contains(pin.size)) {
            val enteredLength = pin.size
            SecurePinEraser.wipe(pin)
            return ExecuteUssdTransactionResult.WrongPinLength(
                enteredLength = enteredLength,
                expectedLength = pinLengthPolicy.maxLength
            )
        }

        // Every early return after the unlock wipes the PIN first.
        val dispatcher = dispatcherProvider() ?: run {
            SecurePinEraser.wipe(pin)
            return ExecuteUssdTransactionResult.AccessibilityServiceNotActive
        }

        val sessionId = UUID.randomUUID().toString()

        // Resolve the runtime identity and the organization code (fallback "TGA").
        val owner = deviceOwnerRepository.getActiveOnce()
        // Current device code, null if there is no runtime device.
        val deviceCode: String? = runtimeDeviceRepository?.getCurrentOnce()?.deviceCode
        // "TGA" is used when there is no active owner, no organization, or a blank organization
        // code.
        val orgCode: String = if (owner == null) {
            "TGA"
        } else {
            val org = organizationRepository.getById(owner.organizationId)
            org?.organizationCode?.takeIf { it.isNotBlank() } ?: "TGA"
        }

        // Generate a reference and a transactionUid when the caller did not supply one.
        val resolvedReference = transaction.reference
            .takeIf { it.isNotBlank() }
            ?: ReferenceGenerator.generate(orgCode)
        // Blank values count as absent and are generated. Non-blank values from the caller are
        // kept.
        val resolvedTransactionUid = transaction.transactionUid
            .takeIf { it.isNotBlank() }
            ?: TransactionUidGenerator.generate()

        val pending = transaction.copy(
            reference = resolvedReference,
            transactionUid = resolvedTransactionUid,
            status = TransactionStatus.PENDING,
            ussdSessionId = sessionId,
            // Runtime identity from the active device owner; null when there is none.
            userId = owner?.userId,
            organizationId = owner?.organizationId,
            deviceCode = deviceCode
        )

        // The row is inserted as PENDING before anything is dialed, so an interrupted flow still
        // leaves a record. The returned id becomes the id of the final update.
        val localTransactionId = transactionRepository.insert(pending)
        Log.d(TAG, "Transaction created: id=$localTransactionId status=${pending.status}")
        Log.i(TAG, "CHK-11 USSD Engine execute() START traceId=$traceId jobTransactionId=$localTransactionId")
        diagnosticTraceStore?.record(
            checkpoint = "CHK-11",
            source = DiagnosticSource.USE_CASE,
            outcome = "OK",
            traceId = traceId,
            sessionId = sessionId,
            extra = mapOf(
                "phase" to "START",
                "localTransactionId" to localTransactionId
            )
        )

        // Whole amounts are sent without a decimal part.
        val amount = pending.amount
        // Example: 5000.0 is sent as "5000" and 12.5 as "12.5".
        val wholeAmount = amount.toLong()
        val amountText = if (amount == wholeAmount.toDouble()) wholeAmount.toString() else amount.toString()
        val ussdContext = UssdExecutionContext(
            phoneNumber = pending.phoneNumber,
            amount = amountText,
            reference = pending.reference
        )

        // Recipient name reported by the confirmation callback, saved on the transaction.
        var observedRecipient: String? = null

        val execResult: UssdExecutionResult
        val lastText: String?
        val classified: TransactionStatus?
        val awaitingOperatorAuthorization: Boolean
        val verificationMethod: VerificationMethod?
        try {
            // coroutineScope waits for every child. pinSendJob is cancelled once the executor
            // returns, so a send that is still suspended cannot keep the scope open. If the
            // executor throws, the scope cancels the sender as well.
            execResult = coroutineScope {
                val executorJob = async {
                    val recipientConfirmationCallback = confirmRecipientCallback(
                        transaction = pending,
                        confirmationParser = confirmationParser,
                        onNameObserved = { observedRecipient = it }
                    )
                    ussdExecutor.execute(
                        flow = flow,
                        sessionId = sessionId,
                        dispatcher = dispatcher,
                        sessionManager = ussdSessionManager,
                        pinChannel = pinHandoffChannel,
                        context = ussdContext,
                        debugTrace = ussdDebugTrace,
                        confirmRecipient = recipientConfirmationCallback,
                        responseParser = responseParser,
                        diagnosticTraceStore = diagnosticTraceStore
                    )
                }

                // Hands the PIN to the executor over the channel while the USSD flow runs.
                val pinSendJob = launch {
                    pinHandoffChannel.send(pin)
                }
                val result = executorJob.await()
                pinSendJob.cancel()
                result
            }

            lastText = ussdSessionManager.lastObservedText
            // The text is classified whatever the execution result. The classification is used
            // only for Completed, but it still sets verificationMethod.
            classified = responseParser.classify(lastText)
            // A timeout while the operator shows "waiting for authorization" stays PENDING.
            awaitingOperatorAuthorization =
                execResult == UssdExecutionResult.TimedOut &&
                (lastText?.lowercase()?.contains(UssdResultClassifier.WAITING_FOR_AUTHORIZATION) == true)
            verificationMethod = if (classified != null) VerificationMethod.OPERATOR_MESSAGE else null
        } catch (t: Throwable) {
            SecurePinEraser.wipe(pin)
            throw t
        }

        // Wipe the PIN as soon as the USSD dialogue is over.
        SecurePinEraser.wipe(pin)

        // A timeout on a "waiting for authorization" screen overrides the TimedOut to FAILED
        // mapping and stays PENDING.
        val finalStatus = if (awaitingOperatorAuthorization) TransactionStatus.PENDING
                          else mapToTransactionStatus(execResult, classified)
        // Warn about an uncertain outcome; otherwise keep the last operator text.
        val resultMessage = when {
            // SessionLost is tested first, so its warning wins over the authorization one. Both
            // warnings end with the last screen text, or "(aucun)" when there was none.
            execResult == UssdExecutionResult.SessionLost ->
                "⚠ Session USSD interrompue par le système avant la réponse MTN. " +
                "L'opération a peut-être réussi malgré tout : vérifiez le solde/l'historique MTN " +
                "avant de relancer une nouvelle tentative. " +
                "Dernier texte vu : ${lastText ?: "(aucun)"}"
            awaitingOperatorAuthorization ->
                "⚠ Le destinataire n'a pas encore validé l'autorisation MTN dans le délai imparti. " +
                "L'opération est peut-être toujours en attente côté MTN : vérifiez le solde/l'historique " +
                "avant de relancer une nouvelle tentative. " +
                "Dernier texte vu : ${lastText ?: "(aucun)"}"
            else -> lastText
        }
        // Setting id = localTransactionId makes the update target the row inserted above.
        val updated = pending.copy(
            id = localTransactionId,
            status = finalStatus,
            verificationMethod = verificationMethod,
            resultMessage = resultMessage,
            observedRecipientName = observedRecipient
        )
        Log.d(TAG, "Transaction updated: id=$localTransactionId oldStatus=${pending.status} newStatus=$finalStatus executionResult=$execResult classifiedStatus=$classified verificationMethod=$verificationMethod resultMessage=\"$resultMessage\"")
        val durationMs = System.currentTimeMillis() - startedAt
        Log.i(
            TAG,
            "CHK-11 USSD Engine execute() ${if (finalStatus == TransactionStatus.FAILED) "FAILED" else "OK"} traceId=$traceId jobTransactionId=$localTransactionId durationMs=$durationMs finalStatus=$finalStatus"
        )
        diagnosticTraceStore?.record(
            checkpoint = "CHK-11",
            source = DiagnosticSource.USE_CASE,
            outcome = if (finalStatus == TransactionStatus.FAILED) "FAILED" else "OK",
            traceId = traceId,
            sessionId = sessionId,
            durationMs = durationMs,
            extra = mapOf(
                "phase" to "END",
                "localTransactionId" to localTransactionId,
                "finalStatus" to finalStatus.name,
                "classifiedStatus" to classified?.name
            )
        )
        // The row is persisted after both the log line and the END diagnostic record.
        transactionRepository.update(updated)
        return ExecuteUssdTransactionResult.Completed(updated)
    }

    // Builds the executor's recipient-confirmation callback; null when there is
    // no prompter or the transaction type needs no confirmation. A confirmed
    // recipient name is handed back through [onNameObserved].
    private fun confirmRecipientCallback(
        transaction: Transaction,
        confirmationParser: ConfirmationParser,
        onNameObserved: (String) -> Unit
    ): (suspend (String?) -> Boolean)? {
        val prompter = recipientConfirmationPrompter ?: return null
        val policy = recipientConfirmationPolicy(transaction.transactionType)
        if (policy == RecipientConfirmationPolicy.NONE) return null

        // The callback returns the prompter's answer. The name is kept only when the recipient is
        // confirmed and a name was extracted. A name matching the expected display name (or no
        // name under IF_NAME_DETECTED) is confirmed without prompting.
        return { screenText ->
            val recipientName = screenText?.let { confirmationParser.extractRecipientName(it) }
            val confirmed = shouldAutoConfirmRecipient(
                recipientName, transaction.expectedRecipientDisplayName, policy
            ) || prompter.confirm(transaction, policy, recipientName)
            if (confirmed && recipientName != null) onNameObserved(recipientName)
            confirmed
        }
    }

    private fun mapToTransactionStatus(
        execResult: UssdExecutionResult,
        classified: TransactionStatus?
    ): TransactionStatus {
        // There is no else branch, so any new UssdExecutionResult needs its own mapping here.
        return when (execResult) {
            // Réponse classée par l'analyseur ; réponse non reconnue : PENDING.
            UssdExecutionResult.Completed -> classified ?: TransactionStatus.PENDING

            // Le flow s'est terminé en erreur.
            UssdExecutionResult.Failed -> TransactionStatus.FAILED

            // Timeouts on an authorization screen never reach this branch, because they are
            // handled before the mapping.
            UssdExecutionResult.TimedOut -> TransactionStatus.FAILED

            // L'utilisateur a annulé.
            UssdExecutionResult.CancelledByUser -> TransactionStatus.CANCELLED

            // Session perdue : issue incertaine, PENDING (jamais FAILED).
            UssdExecutionResult.SessionLost -> TransactionStatus.PENDING
        }
    }
}

/**
 * Auto-confirms when the normalized names match, or when no name was parsed under
 * IF_NAME_DETECTED; a mismatch is never auto-confirmed.
 */
fun shouldAutoConfirmRecipient(
    parsedName: String?,
    expectedDisplayName: String?,
    policy: RecipientConfirmationPolicy
): Boolean = if (expectedDisplayName != null) {
    val normalizedExpected = expectedDisplayName.normalizeName()
    (normalizedExpected != null && parsedName != null && parsedName.normalizeName() == normalizedExpected) ||
        (parsedName == null && policy == RecipientConfirmationPolicy.IF_NAME_DETECTED)
} else {
    parsedName == null && policy == RecipientConfirmationPolicy.IF_NAME_DETECTED
}

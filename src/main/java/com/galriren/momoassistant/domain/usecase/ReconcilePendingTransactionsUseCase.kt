package com.galriren.momoassistant.domain.usecase

import android.util.Log

import com.galriren.momoassistant.core.finance.reservation.FundsReservationService
import com.galriren.momoassistant.core.sms.SmsEvidenceReader
import com.galriren.momoassistant.core.sms.SmsParserEngine
import com.galriren.momoassistant.core.ussd.UssdResultClassifier
import com.galriren.momoassistant.domain.model.ReconciliationEvidence
import com.galriren.momoassistant.domain.model.ReconciliationSource
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.repository.TransactionRepository

import kotlinx.coroutines.flow.first

/**
 * Orchestre, pour un statut PENDING, la lecture de chaque preuve, son log
 * explicite, la décision pure via [TransactionReconciliationEngine] et la mise
 * à jour. Cette classe touche à `Log`, à la base et à la lecture SMS.
 *
 * Invariants et politique de temps :
 * - [TransactionReconciliationEngine] n'est jamais recopié ici : les preuves
 *   sont collectées, le moteur décide,
 * - sans la permission `READ_SMS`, la preuve SMS est marquée indisponible et
 *   la réconciliation continue avec le texte USSD seul, on n'échoue jamais
 *   silencieusement,
 * - la fenêtre SMS commence [SMS_WINDOW_BEFORE_MS] avant la transaction et
 *   s'arrête [SMS_WINDOW_AFTER_MS] après,
 * - [LearnContactFromTransactionUseCase] n'est déclenché que si la décision
 *   finale est SUCCESS.
 */
class ReconcilePendingTransactionsUseCase(
    private val transactionRepository: TransactionRepository,
    private val smsEvidenceReader: SmsEvidenceReader,
    private val learnContactFromTransactionUseCase: LearnContactFromTransactionUseCase,
    private val smsParserEngine: SmsParserEngine,
    private val fundsReservationService: FundsReservationService,
) : PendingReconciliationTrigger {

    suspend fun reconcileOne(transactionId: Long) {
        val transaction = transactionRepository.getById(transactionId) ?: return
        // Only a transaction still PENDING is reconciled, so an already resolved status is never
        // overwritten here.
        if (transaction.status != TransactionStatus.PENDING) return
        val evidence = collectEvidence(transaction)
        applyDecision(transaction, evidence)
    }

    override suspend fun reconcileAllPending(): ReconciliationSummary {
        // first() takes one snapshot of the flow, so a transaction that becomes PENDING during
        // this loop waits for the next run.
        val pending = transactionRepository.getByStatus(TransactionStatus.PENDING).first()
        var resolved = 0
        for (transaction in pending) {
            val evidence = collectEvidence(transaction)
            if (applyDecision(transaction, evidence)) resolved++
        }
        return ReconciliationSummary(resolved, pending.size)
    }

    private suspend fun collectEvidence(transaction: Transaction): List<ReconciliationEvidence> {
        val smsEvidence = readSmsEvidence(transaction)
        val textEvidence = reclassifyStoredText(transaction)
        // The list order is the priority order applyDecision passes to the engine, so SMS evidence
        // ranks ahead of the reclassified USSD text.
        return listOf(smsEvidence, textEvidence)
    }

    private suspend fun readSmsEvidence(transaction: Transaction): ReconciliationEvidence {
        if (!smsEvidenceReader.hasPermission()) {
            // On n'échoue pas en silence : la raison expose clairement la permission manquante.
            return ReconciliationEvidence(
                source = ReconciliationSource.SMS,
                status = null,
                reason = "Permission READ_SMS non accordée",
            )
        }
        // The window runs from 1 minute before to 10 minutes after creation: createdAt 1_000_000
        // gives 940_000 to 1_600_000.
        val records = smsEvidenceReader.querySmsInWindow(
            fromDateMillis = transaction.createdAt - SMS_WINDOW_BEFORE_MS,
            toDateMillis = transaction.createdAt + SMS_WINDOW_AFTER_MS,
        )
        // SMS that the parser rejects are dropped, and the matcher also gets an empty list when
        // nothing matches.
        val parsedSms = records.mapNotNull { smsParserEngine.parse(it) }
        return SmsEvidenceMatcher.match(transaction, parsedSms)
    }

    /**
     * Reclasse le texte USSD déjà stocké avec les règles actuelles de
     * [UssdResultClassifier].
     */
    private fun reclassifyStoredText(transaction: Transaction): ReconciliationEvidence {
        val status = UssdResultClassifier.classify(transaction.resultMessage)
        return if (status != null) {
            ReconciliationEvidence(
                source = ReconciliationSource.USSD_TEXT,
                status = status,
                reason = "Reclassification du texte USSD déjà stocké : \"${transaction.resultMessage}\"",
            )
        } else {
            ReconciliationEvidence(
                source = ReconciliationSource.USSD_TEXT,
                status = null,
                reason = "Texte USSD stocké toujours non reconnu par le classifieur",
            )
        }
    }

    /** @return true si la transaction a été résolue, false si elle est restée PENDING. */
    private suspend fun applyDecision(
        transaction: Transaction,
        evidenceInPriorityOrder: List<ReconciliationEvidence>,
    ): Boolean {
        // Every piece of evidence is logged, even unusable ones, so a transaction that stays
        // PENDING can be traced.
        for (evidence in evidenceInPriorityOrder) {
            Log.d(
                TAG,
                "id=${transaction.id} source=${evidence.source} status=${evidence.status} reason=\"${evidence.reason}\"",
            )
        }

        val decision = TransactionReconciliationEngine.decide(evidenceInPriorityOrder)
        // Without a decision nothing is written, and the log shows the same old and new status.
        if (decision == null) {
            Log.d(
                TAG,
                "id=${transaction.id} decision=NONE old=${transaction.status} new=${transaction.status} " +
                    "reason=\"Aucune preuve fiable, reste PENDING\"",
            )
            return false
        }

        Log.d(
            TAG,
            "id=${transaction.id} decision=${decision.source} old=${transaction.status} " +
                "new=${decision.status} reason=\"${decision.reason}\"",
        )
        // The non-null assertion throws if the engine returns a decision whose status is null.
        val updated = transaction.copy(status = decision.status!!)
        transactionRepository.update(updated)
        if (updated.status == TransactionStatus.SUCCESS) {
            learnContactFromTransactionUseCase(updated)
        }
        // The reservation is released for every final status, including failures, and only after
        // the new status is saved.
        fundsReservationService.resolveByTransactionId(updated.id, updated.status)
        return true
    }

    companion object {
        private const val TAG = "TgaReconciliation"
        private const val SMS_WINDOW_BEFORE_MS = 60_000L
        private const val SMS_WINDOW_AFTER_MS = 600_000L
    }
}

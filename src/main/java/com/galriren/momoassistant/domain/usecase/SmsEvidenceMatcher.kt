/*
 * Matches one transaction against parsed operator SMS in three passes. Each pass scans the whole
 * list and returns on its first hit, so an earlier pass wins whatever the order of the SMS. A hit
 * gives SMS evidence with status SUCCESS. No hit gives SMS evidence with a null status, which
 * TransactionReconciliationEngine.decide passes over.
 */
package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.ReconciliationEvidence
import com.galriren.momoassistant.domain.model.ReconciliationSource
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.sms.ParsedSms
import com.galriren.momoassistant.domain.model.sms.toTransactionType
import kotlin.math.abs

/**
 * Cherche le SMS opérateur d'une transaction, dans l'ordre : référence AppRef, puis référence
 * ou UID, puis même montant (et même type quand le SMS le donne). Un reçu trouvé vaut SUCCESS.
 * Fonction pure.
 */
object SmsEvidenceMatcher {

    /**
     * Amounts closer than 0.01 count as equal: 5000.00 matches 5000.005, but 5000.00 does not
     * match 5000.02.
     */
    private const val AMOUNT_TOLERANCE = 0.01

    fun match(transaction: Transaction, parsedSms: List<ParsedSms>): ReconciliationEvidence {
        // Blank reference and UID become null, so a blank value never matches an SMS whose
        // reference fields are null.
        val reference = transaction.reference.takeIf { it.isNotBlank() }
        val uid = transaction.transactionUid.takeIf { it.isNotBlank() }

        parsedSms.firstOrNull { reference != null && it.appReference == reference }?.let {
            return found("AppRef ${it.appReference} trouvée dans un SMS opérateur")
        }
        // The SMS reference may equal either the transaction reference or its UID.
        parsedSms.firstOrNull {
            it.reference != null && (it.reference == reference || it.reference == uid)
        }?.let {
            return found("Référence ${it.reference} trouvée dans un SMS opérateur")
        }
        parsedSms.firstOrNull { sms ->
            val amount = sms.amount ?: return@firstOrNull false
            // A mapped external subtype takes precedence over the SMS transaction type. When
            // neither gives a type, the amount alone decides the match.
            val smsType = sms.externalSubtype?.toTransactionType() ?: sms.transactionType
            abs(amount - transaction.amount) < AMOUNT_TOLERANCE &&
                (smsType == null || smsType == transaction.transactionType)
        }?.let {
            return found("Montant ${it.amount} reçu par SMS dans la fenêtre de la transaction")
        }
        // The reason text tells an empty SMS window apart from SMS that were present but none of
        // which matched.
        return ReconciliationEvidence(
            source = ReconciliationSource.SMS,
            status = null,
            reason = if (parsedSms.isEmpty()) "Aucun SMS opérateur dans la fenêtre"
            else "Aucun des ${parsedSms.size} SMS ne correspond à la transaction"
        )
    }

    private fun found(reason: String) = ReconciliationEvidence(
        source = ReconciliationSource.SMS,
        status = TransactionStatus.SUCCESS,
        reason = reason
    )
}

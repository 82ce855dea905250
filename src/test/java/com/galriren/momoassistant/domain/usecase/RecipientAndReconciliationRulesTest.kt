/*
 * Plain JVM tests, with no Robolectric, for three rules: when a recipient name auto-confirms, how
 * a parsed SMS is matched as evidence for a transaction, and how the reconciliation engine picks
 * among pieces of evidence. A fixed CASH_IN of 5000 with an app reference and a uid serves as the
 * target. sms builds parsed messages with only the fields under test set.
 */
package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.RecipientConfirmationPolicy
import com.galriren.momoassistant.domain.model.ReconciliationEvidence
import com.galriren.momoassistant.domain.model.ReconciliationSource
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.sms.ExternalSubtype
import com.galriren.momoassistant.domain.model.sms.ParsedSms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecipientAndReconciliationRulesTest {

    private val tx = Transaction(
        phoneNumber = "0197000000",
        country = Country.BENIN,
        operator = Operator.MTN,
        transactionType = TransactionType.CASH_IN,
        amount = 5000.0,
        reference = "MA-TST-011226-AB12",
        transactionUid = "uid-1",
    )

    @Test
    fun recipientIsAutoConfirmedOnlyOnMatchingNameOrMissingNameWhenAllowed() {
        val always = RecipientConfirmationPolicy.ALWAYS
        // Per these cases, names match regardless of case, accents, hyphens and apostrophes:
        // "Élodie-N'Dri" matches "ELODIE NDRI".
        assertTrue(shouldAutoConfirmRecipient("KOFFI Adjo", "Koffi Adjo", always))
        assertTrue(shouldAutoConfirmRecipient("Élodie-N'Dri", "ELODIE NDRI", always))
        assertFalse(shouldAutoConfirmRecipient("Jean Dupont", "Koffi Adjo", always))
        // Under ALWAYS, a null first name never confirms.
        assertFalse(shouldAutoConfirmRecipient(null, "Koffi Adjo", always))
        assertTrue(shouldAutoConfirmRecipient(null, null, RecipientConfirmationPolicy.IF_NAME_DETECTED))
        // Under IF_NAME_DETECTED, two nulls confirm, but a first name paired with a null does not.
        assertFalse(shouldAutoConfirmRecipient("Jean", null, RecipientConfirmationPolicy.IF_NAME_DETECTED))
        // Un nom attendu réduit à rien ne confirme jamais un nom lu.
        assertFalse(shouldAutoConfirmRecipient("---", "***", always))
    }

    @Test
    fun smsMatchingFollowsReferenceThenUidThenAmountOrder() {
        // Three matching rules are tried: app reference first, then the uid found in the SMS
        // reference field, then the amount.
        val byAppRef = SmsEvidenceMatcher.match(tx, listOf(sms(appReference = tx.reference)))
        assertEquals(TransactionStatus.SUCCESS, byAppRef.status)
        // The reason names the rule that matched.
        assertTrue(byAppRef.reason.contains("AppRef"))

        assertEquals(TransactionStatus.SUCCESS, SmsEvidenceMatcher.match(tx, listOf(sms(reference = "uid-1"))).status)
        assertEquals(TransactionStatus.SUCCESS, SmsEvidenceMatcher.match(tx, listOf(sms(amount = 5000.004))).status)
        // Même montant mais autre type d'opération (sous-type ou type du SMS) : pas une preuve.
        assertNull(SmsEvidenceMatcher.match(tx, listOf(sms(amount = 5000.0, subtype = ExternalSubtype.CASH_OUT))).status)
        assertNull(SmsEvidenceMatcher.match(tx, listOf(sms(amount = 5000.0).copy(transactionType = TransactionType.INCOMING_TRANSFER))).status)
        assertNull(SmsEvidenceMatcher.match(tx, listOf(sms(amount = 5000.01))).status)
        // An empty list still returns evidence whose status is null, not a null result, since
        // .status is read directly.
        assertNull(SmsEvidenceMatcher.match(tx, emptyList()).status)
    }

    @Test
    fun engineKeepsFirstEvidenceWithAStatus() {
        val none = ReconciliationEvidence(ReconciliationSource.SMS, null, "rien")
        val text = ReconciliationEvidence(ReconciliationSource.USSD_TEXT, TransactionStatus.FAILED, "texte")
        val smsOk = ReconciliationEvidence(ReconciliationSource.SMS, TransactionStatus.SUCCESS, "sms")
        // The first evidence with a non-null status wins, in list order and whatever its source:
        // the empty SMS entry is skipped here, and smsOk placed first beats the USSD text.
        assertEquals(text, TransactionReconciliationEngine.decide(listOf(none, text)))
        assertEquals(smsOk, TransactionReconciliationEngine.decide(listOf(smsOk, text)))
        // If no evidence carries a status, decide returns null.
        assertNull(TransactionReconciliationEngine.decide(listOf(none)))
    }

    private fun sms(
        amount: Double? = null,
        reference: String? = null,
        appReference: String? = null,
        subtype: ExternalSubtype? = null,
    ) = ParsedSms(
        transactionType = if (subtype != null) TransactionType.EXTERNAL_TRANSACTION else null,
        externalSubtype = subtype,
        amount = amount,
        reference = reference,
        appReference = appReference,
        receivedAt = 1_000L,
    )
}

/*
 * Runs reconciliation and contact learning against the app container. A pending CASH_IN of 2000
 * carries its stored USSD text in resultMessage, and reconciliation settles the row from that
 * text. The tests check the resulting status, whether a funds hold on the SIM is still active, and
 * whether the recipient is learned as a contact. The third test calls the learning use case
 * directly, twice for the same number.
 */
package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.core.finance.reservation.FundsReservationResult
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReconcileAndLearnContactTest {

    /**
     * The phone also goes into the reference, so rows built for different numbers get distinct
     * references and contacts.
     */
    private fun pending(message: String?, phone: String = "0197000000") = Transaction(
        phoneNumber = phone,
        contactName = "Adjo Koffi",
        country = Country.BENIN,
        operator = Operator.MTN,
        transactionType = TransactionType.CASH_IN,
        amount = 2000.0,
        reference = "MA-TST-REF-$phone",
        status = TransactionStatus.PENDING,
        resultMessage = message,
    )

    @Test
    fun pendingTransactionIsSettledFromStoredUssdTextAndItsHoldCommitted() = runBlocking {
        val c = appContainer()
        val sim = "SIM1-7"
        // A manual balance of 10,000 on SIM "SIM1-7" leaves room for the 2000 hold; the cast below
        // fails the test if the reservation is refused.
        c.balanceEngine.recordManualCheck(10_000.0, sim, nowMillis = System.currentTimeMillis())
        val tx = pending("Transaction successful. Your new balance is XOF 8,000.")
        val id = c.transactionRepository.insert(tx)
        val hold = c.fundsReservationService.canReserve(sim, tx.amount, tx.reference) as FundsReservationResult.Reserved
        c.fundsReservationService.attachTransaction(hold.reservation.reference, id)
        assertEquals(1, c.executionRecordEngine.activeReservations(sim).size)

        c.reconcilePendingTransactionsUseCase.reconcileOne(id)

        assertEquals(TransactionStatus.SUCCESS, c.transactionRepository.getById(id)!!.status)
        assertTrue(c.executionRecordEngine.activeReservations(sim).isEmpty())
        // Le bénéficiaire est appris après le succès.
        assertEquals(1, c.contactRepository.getByPhone(tx.phoneNumber)!!.transactionCount)
    }

    @Test
    fun unreadableTextStaysPendingAndFailureReleasesWithoutLearning() = runBlocking {
        val c = appContainer()
        val unknownId = c.transactionRepository.insert(pending("Veuillez patienter", phone = "0196000001"))
        val failedId = c.transactionRepository.insert(pending("Echec : solde insuffisant", phone = "0196000002"))

        val summary = c.reconcilePendingTransactionsUseCase.reconcileAllPending()

        // Of the two pending rows, "Veuillez patienter" stays PENDING and the failure text settles
        // as FAILED, giving 1 resolved out of 2.
        assertEquals(ReconciliationSummary(resolvedCount = 1, totalPending = 2), summary)
        assertEquals(TransactionStatus.PENDING, c.transactionRepository.getById(unknownId)!!.status)
        assertEquals(TransactionStatus.FAILED, c.transactionRepository.getById(failedId)!!.status)
        // A FAILED transaction does not create a contact.
        assertEquals(null, c.contactRepository.getByPhone("0196000002"))
    }

    @Test
    fun contactIsLearnedAndCountedAcrossTransactions() = runBlocking {
        val c = appContainer()
        val tx = pending(null).copy(status = TransactionStatus.SUCCESS, createdAt = 1_000L)
        c.learnContactFromTransactionUseCase(tx)
        // The second call has an empty contactName and an observed name of "ADJO K.". The contact
        // takes that name, its count goes to 2, and lastTransactionAt takes the later createdAt,
        // 5,000.
        c.learnContactFromTransactionUseCase(tx.copy(contactName = "", observedRecipientName = "ADJO K.", createdAt = 5_000L))

        val contact = c.contactRepository.getByPhone(tx.phoneNumber)!!
        assertEquals("ADJO K.", contact.name)
        assertEquals(2, contact.transactionCount)
        assertEquals(5_000L, contact.lastTransactionAt)
        assertEquals(Operator.MTN, contact.operator)
    }
}

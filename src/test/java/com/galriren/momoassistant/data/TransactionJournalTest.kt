/*
 * Exercises the transaction repository from the app container under Robolectric: a pending row
 * rewritten by update, today's cash summary, recipient suggestions and per-number stats, and the
 * fallbacks for a number or id with no row. Each test builds rows with tx, inserts them, then
 * reads back through flows with first(), so every assertion checks a single emission of the table
 * as it stands. installKeyStore runs once, before any test in the class builds a container.
 */
package com.galriren.momoassistant.data

import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionJournalTest {

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = installKeyStore()
    }

    @Test
    fun pendingRowIsUpdatedThenListed() = runBlocking {
        val repo = container().transactionRepository
        val pending = tx(TransactionType.CASH_IN, 5000.0, "97000001", "Koffi", TransactionStatus.PENDING)
        val id = repo.insert(pending.copy(resultMessage = null))
        repo.update(pending.copy(id = id, status = TransactionStatus.SUCCESS, resultMessage = "Depot reussi"))

        val stored = repo.getAll().first().single()
        assertEquals(TransactionStatus.SUCCESS, stored.status)
        assertEquals("Depot reussi", stored.resultMessage)
        assertEquals("Koffi", stored.contactName)
        // The status filter sees SUCCESS, so it reads the updated status rather than the PENDING
        // one first inserted.
        assertEquals(1, repo.getByStatus(TransactionStatus.SUCCESS).first().size)
    }

    @Test
    fun todaySummaryCountsCurrentTypesAndSkipsFailures() = runBlocking {
        val repo = container().transactionRepository
        repo.insert(tx(TransactionType.CASH_IN, 1500.75))
        repo.insert(tx(TransactionType.INCOMING_TRANSFER, 500.0))
        repo.insert(tx(TransactionType.CASH_OUT, 2000.0))
        repo.insert(tx(TransactionType.MONEY_TRANSFER, 300.0))
        repo.insert(tx(TransactionType.CASH_OUT, 9999.0, status = TransactionStatus.FAILED))
        // Two days back (2 × 86,400,000 ms) puts this cash-in outside today, so it must not count.
        repo.insert(tx(TransactionType.CASH_IN, 7000.0, createdAt = System.currentTimeMillis() - 2 * 86_400_000L))

        val summary = repo.getTodaySummary().first()
        // Cash-in is 1500.75 + 500 = 2000.75, asserted as 2000L, so the fraction is dropped.
        // Cash-out is 2000 + 300 = 2300, leaving out both the FAILED 9999 and the two-day-old
        // 7000.
        assertEquals(2000L, summary.totalCashIn)
        assertEquals(2300L, summary.totalCashOut)
    }

    @Test
    fun recipientSuggestionsAndStatsGroupByNumber() = runBlocking {
        val repo = container().transactionRepository
        repo.insert(tx(TransactionType.CASH_IN, 100.0, "97111111", "Awa", createdAt = 1_000))
        repo.insert(tx(TransactionType.MONEY_TRANSFER, 200.0, "97111111", "Awa", TransactionStatus.FAILED, 2_000))
        repo.insert(tx(TransactionType.CASH_IN, 300.0, "96222222", "Bio", createdAt = 3_000))
        repo.insert(tx(TransactionType.BALANCE_CHECK, 0.0, "97333333", "Solde", createdAt = 4_000))

        // Both 97111111 and 97333333 start with "97", but only the first is suggested, so the
        // balance-check row is left out; the two rows for 97111111 give a frequency of 2 even
        // though one of them failed.
        val suggestions = repo.suggestRecipients("97")
        assertEquals(listOf("97111111"), suggestions.map { it.phoneNumber })
        assertEquals("Awa", suggestions.single().contactName)
        assertEquals(2, suggestions.single().frequency)

        val stats = repo.getAllRecipientStats().associateBy { it.phoneNumber }
        assertEquals(setOf("97111111", "96222222"), stats.keys)
        assertEquals(1, stats.getValue("97111111").failureCount)
        // 96222222 has a single CASH_IN row, so CASH_IN is its most frequent type.
        assertEquals(TransactionType.CASH_IN, repo.getMostFrequentTypeForPhone("96222222"))
    }

    @Test
    fun unknownNumberFallsBackToCashIn() = runBlocking {
        // Aucune ligne pour ce numéro : la requête renvoie son type par défaut, une constante.
        assertEquals(TransactionType.CASH_IN, container().transactionRepository.getMostFrequentTypeForPhone("00000000"))
        // No row has id 42, so the lookup returns null.
        assertNull(container().transactionRepository.getById(42))
    }
}

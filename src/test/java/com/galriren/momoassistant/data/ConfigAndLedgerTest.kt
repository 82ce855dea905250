/*
 * Exercises the container's data repositories on Robolectric. It covers network profiles with flow
 * overrides and SIM links, contacts, incoming-transfer dedup, the processed-job store, balance
 * snapshots with fund reservations, and diagnostic traces. The keystore stub is installed once
 * before the class runs, because building the container depends on it. Each test then drives a
 * repository through the container and checks what a later read returns.
 */
package com.galriren.momoassistant.data

import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.finance.balance.BalanceSnapshot
import com.galriren.momoassistant.core.finance.balance.BalanceSource
import com.galriren.momoassistant.core.finance.reservation.FundsReservationResult
import com.galriren.momoassistant.data.local.entity.DiagnosticTraceEntity
import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.IncomingTransferEvent
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.UssdFlowConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigAndLedgerTest {

    companion object {
        /**
         * Runs once, before any test in the class reaches the container.
         */
        @JvmStatic @BeforeClass fun keyStore() = installKeyStore()
    }

    @Test
    fun profilesFlowOverridesAndSimLinks() = runBlocking {
        val c = container()
        // Counts existing profiles first and later checks for one more, rather than assuming the
        // table starts empty.
        val before = c.networkProfileRepository.getAll().first().size
        val id = c.networkProfileRepository.insert(NetworkProfile(name = "MTN BJ test", country = Country.BENIN, operatorLabel = "MTN", providerCode = "mtn-bj-x"))
        val profile = c.networkProfileRepository.getById(id)!!
        assertEquals(before + 1, c.networkProfileRepository.getAll().first().size)
        assertEquals(id, c.networkProfileRepository.findByProviderCode("mtn-bj-x")?.id)
        c.networkProfileRepository.update(profile.copy(isEnabled = false))
        // Once the profile is disabled, lookup by provider code no longer finds it.
        assertNull(c.networkProfileRepository.findByProviderCode("mtn-bj-x"))

        val steps = listOf(
            UssdFlowStep.Dial("*880#"), UssdFlowStep.SelectSim("MTN", 1), UssdFlowStep.SendMenuInput("3"),
            UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendReference,
            UssdFlowStep.SendPin, UssdFlowStep.CaptureResult
        )
        c.ussdFlowConfigRepository.save(UssdFlowConfig(id, TransactionType.CASH_IN, steps))
        // A second save for the same profile and type replaces the first, so only one config
        // remains, holding the shorter step list.
        c.ussdFlowConfigRepository.save(UssdFlowConfig(id, TransactionType.CASH_IN, steps.drop(1)))
        assertEquals(steps.drop(1), c.ussdFlowConfigRepository.get(id, TransactionType.CASH_IN)?.steps)
        assertEquals(1, c.ussdFlowConfigRepository.getAll().first().size)
        c.ussdFlowConfigRepository.delete(id, TransactionType.CASH_IN)
        assertNull(c.ussdFlowConfigRepository.get(id, TransactionType.CASH_IN))

        c.simNetworkAssociationRepository.save(SimNetworkAssociation(SimSlot.SIM_1, 1L, 1L))
        // Both saves use SIM_1, and only the second association survives, so associations are
        // keyed by slot.
        c.simNetworkAssociationRepository.save(SimNetworkAssociation(SimSlot.SIM_1, id, 2L))
        assertEquals(listOf(id), c.simNetworkAssociationRepository.getAll().first().map { it.networkProfileId })
    }

    @Test
    fun contactBookCrud() = runBlocking {
        val repo = container().contactRepository
        val id = repo.insert(Contact(name = "Awa", phone = "97000001"))
        val awa = repo.getByPhone("97000001")!!
        repo.update(awa.copy(isFavorite = true, transactionCount = 3))
        assertEquals(true, repo.getContactById(id)?.isFavorite)
        assertEquals(3, repo.getAll().first().single().transactionCount)
        repo.delete(awa)
        assertTrue(repo.getAll().first().isEmpty())
    }

    @Test
    fun incomingTransferIsLoggedOncePerSmsReference() = runBlocking {
        val repo = container().incomingTransferEventRepository
        val event = IncomingTransferEvent(amount = 1000.0, currencyLabel = "XOF", senderName = "Koffi", senderPhone = null, balanceAfter = 5000.0, smsReference = "REF-1", smsTimestampMillis = 1L)
        assertTrue(repo.insert(event))
        // The same smsReference with a different amount is refused (insert returns false), so
        // dedup ignores the amount.
        assertFalse(repo.insert(event.copy(amount = 2000.0)))
        assertTrue(repo.insert(event.copy(smsReference = "REF-2")))
    }

    @Test
    fun processedJobIsRememberedOnce() = runBlocking {
        val store = container().processedExecutionJobStore
        assertFalse(store.isProcessed("job-1"))
        store.markProcessed("job-1")
        // Marking the same job twice is harmless.
        store.markProcessed("job-1")
        assertTrue(store.isProcessed("job-1"))
        assertFalse(store.isProcessed("job-2"))
    }

    @Test
    fun balanceSnapshotReservationAndLedger() = runBlocking {
        val c = container()
        val now = System.currentTimeMillis()
        c.walletBalanceSnapshotStore.saveIfNewer(BalanceSnapshot("sim-a", null, 1000.0, now, BalanceSource.USSD))
        // This snapshot is older by 1 ms and comes from another source. It is ignored, and the
        // balance stays at 1000.
        c.walletBalanceSnapshotStore.saveIfNewer(BalanceSnapshot("sim-a", null, 1.0, now - 1, BalanceSource.SMS))
        assertEquals(1000.0, c.walletBalanceSnapshotStore.get("sim-a")?.balance)

        // 600 of the 1000 balance is reserved under R1.
        val reserved = c.fundsReservationService.canReserve("sim-a", 600.0, "R1")
        assertTrue(reserved is FundsReservationResult.Reserved)
        // A second 600 exceeds the remaining 400, so it reports InsufficientFunds.
        assertTrue(c.fundsReservationService.canReserve("sim-a", 600.0, "R2") is FundsReservationResult.InsufficientFunds)
        assertEquals(listOf("R1"), c.executionRecordEngine.activeReservations("sim-a").map { it.reference })

        // Committing sets the reservation's status to EXECUTED and drops it from the active list.
        c.fundsReservationService.commit("R1")
        assertEquals("EXECUTED", c.fundsReservationDao.getByReference("R1")?.status)
        assertTrue(c.executionRecordEngine.activeReservations("sim-a").isEmpty())
    }

    @Test
    fun diagnosticTracesAreRecordedAndPruned() = runBlocking {
        val c = container()
        c.diagnosticTraceStore.record("CHK-11", DiagnosticSource.USE_CASE, "OK", traceId = "t-1", durationMs = 12, extra = mapOf("type" to "CASH_IN"))
        // Waits up to 5 s for the row to appear, rather than reading only once.
        val row = c.diagnosticTraceDaoInstance.getRecent(10).awaitFirst { it.isNotEmpty() }.single()
        assertEquals("USE_CASE", row.source)
        assertEquals("t-1", row.traceId)
        assertTrue(row.extra!!.contains("CASH_IN"))

        // A row timestamped 31 days ago (86_400_000 ms per day).
        val old = System.currentTimeMillis() - 31L * 86_400_000
        c.diagnosticTraceDaoInstance.insert(DiagnosticTraceEntity(timestamp = old, checkpoint = "CHK-06", source = "JOB_ASSIGNED", outcome = "OK", traceId = null, jobId = "j", sessionId = null, durationMs = null, extra = null))
        // The cutoff is 30 days, so the 31-day row is pruned and the fresh one stays.
        c.diagnosticTraceDaoInstance.pruneOlderThan(System.currentTimeMillis() - 30L * 86_400_000)
        assertEquals(listOf("CHK-11"), c.diagnosticTraceDaoInstance.getRecent(10).first().map { it.checkpoint })
    }
}

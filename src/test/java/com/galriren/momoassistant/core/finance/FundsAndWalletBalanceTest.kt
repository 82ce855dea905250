/*
 * Exercises fund holds, wallet state and balance synchronisation through the application's real
 * container under Robolectric. Holds are checked per SIM against the balance from a manual check,
 * minus the holds still active; they then end by commit, release or expiry. The wallet-state test
 * shows a hold counted as held money after a completed USSD event. The last test shows the same
 * sync reached two ways: the periodic worker built with the app's worker factory, and the network
 * callbacks registered at start-up. In both cases a pending transaction whose message reports
 * success becomes SUCCESS.
 */
package com.galriren.momoassistant.core.finance

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationWorker
import com.galriren.momoassistant.core.finance.reservation.FundsReservationResult
import com.galriren.momoassistant.core.finance.reservation.FundsReservationService
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FundsAndWalletBalanceTest {

    private val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
    private val c = app.container
    /**
     * SIM used by every test here; another identity, (1, 8), shows that balances are kept per SIM.
     */
    private val sim = SimIdentity.of(0, 7)

    @Test
    fun holdsAreTakenPerSimAgainstProjectedBalanceThenCommittedOrReleased() = runBlocking {
        val reservations = c.fundsReservationService
        // No manual check has been recorded yet, so the result is BalanceUnknown rather than
        // InsufficientFunds.
        assertEquals(FundsReservationResult.BalanceUnknown, reservations.canReserve(sim, 100.0, "R0"))

        c.balanceEngine.recordManualCheck(1_000.0, sim, nowMillis = System.currentTimeMillis())
        assertTrue(reservations.canReserve(sim, 600.0, "R1") is FundsReservationResult.Reserved)
        // 1 000 recorded minus 600 still held by R1 leaves 400, less than the 500 asked, so the
        // result carries (400.0, 500.0).
        assertEquals(FundsReservationResult.InsufficientFunds(400.0, 500.0), reservations.canReserve(sim, 500.0, "R2"))
        // Une autre SIM a son propre solde (inconnu ici).
        assertEquals(FundsReservationResult.BalanceUnknown, reservations.canReserve(SimIdentity.of(1, 8), 10.0, "R3"))

        // Releasing R1 frees its 600, so the full 1 000 can be held again by R4.
        reservations.release("R1")
        assertTrue(reservations.canReserve(sim, 1_000.0, "R4") is FundsReservationResult.Reserved)
        reservations.commit("R4")
        reservations.release("R4") // déjà exécutée : sans effet
        // A committed hold no longer counts as active, so nothing remains for this SIM.
        assertTrue(c.executionRecordEngine.activeReservations(sim).isEmpty())
    }

    @Test
    fun activeHoldExpiresAfterItsTimeToLive() = runBlocking {
        // The clock is a captured variable read by the service's lambda, so the test moves time
        // forward without sleeping.
        var now = 1_000_000L
        // Built by hand from the container's engine and DAO so that only the clock differs from
        // the app's service.
        val service = FundsReservationService(c.balanceEngine, c.executionRecordEngine, c.fundsReservationDao) { now }
        c.balanceEngine.recordManualCheck(1_000.0, sim, nowMillis = now)
        service.canReserve(sim, 900.0, "T1")
        // 1 000 minus the 900 held by T1 leaves 100, below the 200 asked.
        assertTrue(service.canReserve(sim, 200.0, "T2") is FundsReservationResult.InsufficientFunds)

        // One millisecond past the time to live makes T1 stale. The next canReserve expires it,
        // and 200 then fits in the 1 000.
        now += FundsReservationService.RESERVATION_TTL_MILLIS + 1
        assertTrue(service.canReserve(sim, 200.0, "T3") is FundsReservationResult.Reserved)
        // The expiry is written back to the stored row, not only ignored in the calculation.
        assertEquals("EXPIRED", c.fundsReservationDao.getByReference("T1")!!.status)
    }

    @Test
    fun manualCheckFeedsWalletStateWithHeldAndAvailableAmounts() = runBlocking {
        c.balanceEngine.recordManualCheck(5_000.0, sim, 7, System.currentTimeMillis(), Operator.MTN)
        c.fundsReservationService.canReserve(sim, 1_500.0, "W1")

        // Après une transaction, la synchro recalcule les états de portefeuille.
        c.walletStateManager.recordEvent(com.galriren.momoassistant.core.finance.balance.FinancialEvent.UssdCompleted(sim, 1_500.0, "W1"))

        // The completed event for W1 does not remove its hold: held stays 1 500 and available is 5
        // 000 − 1 500 = 3 500.
        val state = c.walletStateManager.getWalletState(sim)!!
        assertEquals(5_000.0, state.verifiedBalance, 0.0)
        assertEquals(1_500.0, state.heldAmount, 0.0)
        assertEquals(3_500.0, state.availableBalance, 0.0)
    }

    @Test
    fun periodicWorkerAndNetworkReturnBothRunTheSync() = runBlocking {
        // Pending transaction whose result message reports a successful transfer; the sync is
        // expected to settle it as SUCCESS.
        val id = c.transactionRepository.insert(
            Transaction(
                phoneNumber = "0197000000",
                country = Country.BENIN,
                operator = Operator.MTN,
                transactionType = TransactionType.MONEY_TRANSFER,
                amount = 100.0,
                status = TransactionStatus.PENDING,
                resultMessage = "Transfert effectue avec succes",
            )
        )
        // The app's worker factory is passed so the worker receives its dependencies, as it would
        // when scheduled.
        val worker = TestListenableWorkerBuilder<BalanceSynchronizationWorker>(app)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory)
            .build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(TransactionStatus.SUCCESS, c.transactionRepository.getById(id)!!.status)

        // Retour du réseau : le rappel enregistré au démarrage relance la synchro.
        val second = c.transactionRepository.insert(
            c.transactionRepository.getById(id)!!.copy(id = 0, status = TransactionStatus.PENDING, reference = "N2")
        )
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        // Every registered callback sees the network drop and come back, which is what starts the
        // sync here.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        var status = TransactionStatus.PENDING
        // The sync runs off the test thread, so the status is polled up to 50 times at 100 ms
        // intervals.
        repeat(50) {
            if (status == TransactionStatus.PENDING) {
                Thread.sleep(100)
                status = c.transactionRepository.getById(second)!!.status
            }
        }
        assertEquals(TransactionStatus.SUCCESS, status)
        // No reservation stays attached to the transaction the sync settled.
        assertNull(c.fundsReservationDao.getByTransactionId(second))
    }
}

/*
 * Covers how mobile money SMS become transactions. Before each test a stub content provider is
 * installed for the inbox and READ_SMS is granted; incomingMtn delivers an MTN-style incoming
 * transfer. The tests follow a broadcast through to the reconciliation worker and incremental
 * scanning from a watermark with overlap. They also cover a full rescan without duplicates,
 * external Moov transfers, field parsing for MTN Ghana and Moov cash-out, the window-start
 * arithmetic and what happens without the permission.
 */
package com.galriren.momoassistant.core.sms

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.sms.ExternalSubtype
import com.galriren.momoassistant.stubs.SmsInboxProviderStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsJobsTest {

    private val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
    private val c = app.container
    /**
     * Captured once per test instance; message dates are set relative to it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Inbox queries then read the messages delivered through the stub.
        SmsInboxProviderStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
    }

    private fun incomingMtn(ref: String, date: Long) = SmsInboxProviderStub.deliver(
        "MobileMoney",
        "Vous avez reçu 5000 FCFA de KOFFI DOSSOU (22997000000). Nouveau solde: 15 000 FCFA. ID de la transaction: $ref.",
        date,
    )

    @Test
    fun incomingSmsStartsTheReconciliationWorker() {
        // Test WorkManager using the app's worker factory, so the enqueued worker gets its
        // dependencies.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(app.workManagerConfiguration.workerFactory).build(),
        )
        incomingMtn("700000001", now - 60_000)

        // Diffusé comme le fait la téléphonie ; le récepteur est celui déclaré au manifeste.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS)
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
        // Idling the main looper runs the manifest receiver, which enqueues the worker.
        shadowOf(Looper.getMainLooper()).idle()

        val workManager = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 20_000
        var info: WorkInfo? = null
        // Work is found by the worker's class name tag and polled up to 20 s until it finishes.
        while (System.currentTimeMillis() < deadline && info?.state?.isFinished != true) {
            Thread.sleep(100)
            info = workManager.getWorkInfosByTag(SmsReconciliationWorker::class.java.name).get().singleOrNull()
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info?.state)
        val incoming = runBlocking { c.transactionRepository.getByType(TransactionType.INCOMING_TRANSFER).first() }
        assertEquals(listOf("700000001"), incoming.map { it.reference })
        assertEquals(5000.0, incoming.single().amount, 0.001)
    }

    @Test
    fun smsAreReadIncrementallyFromTheWatermark() = runBlocking {
        // Two hours old. The first scan has no watermark, so it reads this message and stores one.
        incomingMtn("700000010", now - 2 * 3_600_000)
        assertEquals(1, c.detectIncomingTransfersUseCase.detectRecent().newEventsCount)
        assertNotNull(c.incomingTransferScanWatermarkPrefs.get())

        // Un SMS daté bien avant le dernier passage (hors recouvrement) n'est plus relu.
        incomingMtn("700000011", now - 2 * 3_600_000 + 1)
        val second = c.detectIncomingTransfersUseCase.detectRecent()
        assertEquals(0, second.candidatesScanned)

        incomingMtn("700000012", System.currentTimeMillis() - 1_000)
        assertEquals(1, c.detectIncomingTransfersUseCase.detectRecent().newEventsCount)
        // Le rescan complet relit la fenêtre entière ; les références déjà vues ne sont pas doublées.
        c.detectIncomingTransfersUseCase.detectRecent(forceFullRescan = true)
        val refs = c.transactionRepository.getByType(TransactionType.INCOMING_TRANSFER).first().map { it.reference }
        assertEquals(setOf("700000010", "700000011", "700000012"), refs.toSet())
        assertEquals(3, refs.size)
    }

    @Test
    fun moovTransferSentOutsideTheAppBecomesAnExternalTransaction() = runBlocking {
        SmsInboxProviderStub.deliver(
            "MoovMoney",
            "Transfert de 10000 FCFA à ADJOA MENSAH (22996000000) effectué. Nouveau solde: 45 000 FCFA. Ref: 5551234.",
            now - 5_000,
        )
        // Sent five seconds ago from outside the app; it is recorded as an external transaction of
        // subtype TRANSFER_SENT.
        assertEquals(1, c.detectExternalTransactionsUseCase.detectRecent().newTransactionsCount)
        val tx = c.transactionRepository.getByType(TransactionType.EXTERNAL_TRANSACTION).first().single()
        assertEquals("5551234", tx.reference)
        assertEquals(10_000.0, tx.amount, 0.001)
        assertEquals(ExternalSubtype.TRANSFER_SENT, tx.externalSubtype)
    }

    @Test
    fun parsersReadMtnGhanaAndMoovFormats() {
        // Two references are read: the Transaction ID becomes reference and the Reference field
        // becomes appReference.
        val ghana = c.smsParserEngine.parse(SmsRecord(
            1L, "MobileMoney",
            "Payment received for GHS 50.00 from JOHN MENSAH 233241234567 Current Balance: GHS 150.00 . " +
                "Available Balance: GHS 150.00. Reference: MA-TGA-120526-AB12. Transaction ID: 12345678901.",
        ))!!
        assertEquals(TransactionType.INCOMING_TRANSFER, ghana.transactionType)
        assertEquals(50.0, ghana.amount!!, 0.001)
        assertEquals("GHS", ghana.currency)
        assertEquals(150.0, ghana.balance!!, 0.001)
        assertEquals("JOHN MENSAH", ghana.sender)
        assertEquals("233241234567", ghana.senderPhone)
        assertEquals("12345678901", ghana.reference)
        assertEquals("MA-TGA-120526-AB12", ghana.appReference)
        assertEquals(Operator.MTN, ghana.detectedOperator)

        // "20 000" with a space is read as 20 000, and the number after "au" becomes the receiver
        // phone.
        val cashOut = c.smsParserEngine.parse(SmsRecord(2L, "Moov", "Retrait de 20 000 FCFA au 22995000000 effectué. Solde: 5 000 FCFA. Ref: 77AB9"))!!
        assertEquals(ExternalSubtype.CASH_OUT, cashOut.externalSubtype)
        assertEquals(20_000.0, cashOut.amount!!, 0.001)
        assertEquals("22995000000", cashOut.receiverPhone)
        assertEquals(Operator.MOOV, cashOut.detectedOperator)

        // Phone-number sender and no mobile money wording: the parser returns null.
        assertNull("SMS non MoMo", c.smsParserEngine.parse(SmsRecord(3L, "+22990000000", "Rdv demain 10h, 5000 FCFA")))
    }

    @Test
    fun windowStartIsBoundedByLookbackAndOverlapsTheWatermark() {
        // Arguments are now, watermark, lookback days and overlap ms. With no watermark, start is
        // now − 3 days. Watermark at 9 days gives 9 days − 1 000 ms. Watermark at 2 days is capped
        // at now − 3 days = 7 days.
        val day = 86_400_000L
        assertEquals(10 * day - 3 * day, computeIncrementalWindowStart(10 * day, null, 3, 1_000))
        assertEquals(9 * day - 1_000, computeIncrementalWindowStart(10 * day, 9 * day, 3, 1_000))
        assertEquals(7 * day, computeIncrementalWindowStart(10 * day, 2 * day, 3, 1_000))
    }

    @Test
    fun withoutReadSmsNothingIsRead_andTheWindowWaitsForThePermission() = runBlocking {
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
        incomingMtn("700000020", now - 2 * 3_600_000)
        SmsInboxProviderStub.deliver(
            "MoovMoney",
            "Transfert de 10000 FCFA à ADJOA MENSAH (22996000000) effectué. Nouveau solde: 45 000 FCFA. Ref: 5551235.",
            now - 2 * 3_600_000,
        )
        // Without READ_SMS nothing is scanned, and neither detector records anything.
        val summary = c.detectIncomingTransfersUseCase.detectRecent()
        assertEquals(0, summary.candidatesScanned)
        assertEquals(0, c.detectExternalTransactionsUseCase.detectRecent().newTransactionsCount)
        assertTrue(c.transactionRepository.getByType(TransactionType.INCOMING_TRANSFER).first().isEmpty())

        // Permission accordée ensuite : les SMS reçus avant sont encore lus.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // Messages two hours old are still read after the grant, so the denied run did not advance
        // the window.
        assertEquals(1, c.detectIncomingTransfersUseCase.detectRecent().newEventsCount)
        assertEquals(1, c.detectExternalTransactionsUseCase.detectRecent().newTransactionsCount)
    }
}

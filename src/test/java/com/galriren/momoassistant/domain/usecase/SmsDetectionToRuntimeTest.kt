/*
 * Drives SMS detection end to end under Robolectric. A local server stands in for the backend, the
 * SMS inbox and key store are stubbed, and two SIM subscriptions are declared. After bootstrapping
 * against the server, two operator messages are delivered. The incoming-transfer and
 * external-transaction detectors each store one transaction and publish an SmsParsed event that
 * the server records, and the last balance read goes to the SIM that received the message.
 * Teardown disconnects the websocket client, then stops the server.
 */
package com.galriren.momoassistant.domain.usecase

import android.Manifest
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.finance.SimIdentity
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.stubs.AndroidKeyStoreStub
import com.galriren.momoassistant.stubs.HustlerPayStandInServer
import com.galriren.momoassistant.stubs.SmsInboxProviderStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SmsDetectionToRuntimeTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh server.
     */
    private val server = HustlerPayStandInServer()
    private val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
    private val c = app.container

    @Before
    fun setUp() {
        // The stubs, the account, the permissions and the subscriptions are all in place before
        // the test bootstraps.
        AndroidKeyStoreStub.install()
        server.start()
        server.addAccount("agent@momo.test", "motdepasse")
        SmsInboxProviderStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE)
        // Subscription 1 sits in slot 0 with MTN and subscription 2 in slot 1 with Moov, which
        // makes this a dual-SIM phone.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("MTN").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Moov").buildSubscriptionInfo(),
            )
        )
    }

    @After
    fun tearDown() {
        c.runtimeWebSocketClient.disconnect()
        server.shutdown()
    }

    @Test
    fun incomingAndOffAppSmsAreStoredPublishedAsSmsParsedAndFeedTheSimBalance() = runBlocking {
        val bootstrap = c.bootstrapOrchestrator.bootstrap(server.baseUrl, "agent@momo.test", "motdepasse")
        // The assertion message shows the bootstrap exception, or null when bootstrap succeeded.
        assertTrue(bootstrap.exceptionOrNull()?.toString(), bootstrap.isSuccess)
        val now = System.currentTimeMillis()
        // The sent transfer is delivered 120 s ago and the received one 60 s ago, so the 15,000
        // balance is the more recent reading.
        SmsInboxProviderStub.deliver(
            "MobileMoney",
            "Transfert de 10000 FCFA à ADJOA MENSAH (22996000000) effectué. Nouveau solde: 45 000 FCFA. Ref: 5551234.",
            now - 120_000,
        )
        SmsInboxProviderStub.deliver(
            "MobileMoney",
            "Vous avez reçu 5000 FCFA de KOFFI DOSSOU (22997000000). Nouveau solde: 15 000 FCFA. ID de la transaction: 700000001.",
            now - 60_000,
        )

        // The received 5000 counts as one incoming event and the sent 10000 as one external
        // transaction.
        assertEquals(1, c.detectIncomingTransfersUseCase.detectRecent().newEventsCount)
        assertEquals(1, c.detectExternalTransactionsUseCase.detectRecent().newTransactionsCount)
        // Une seconde passe ne republie rien.
        c.detectIncomingTransfersUseCase.detectRecent(forceFullRescan = true)

        val incoming = c.transactionRepository.getByType(TransactionType.INCOMING_TRANSFER).first().single()
        assertEquals("KOFFI DOSSOU", incoming.contactName)
        // The amount is written with a thousands separator and two decimals, followed by XOF.
        assertTrue(incoming.resultMessage!!.startsWith("Reçu 5,000.00 XOF"))
        val events = server.events.filter { it.getString("eventType") == "SmsParsed" }
        assertEquals(listOf("INCOMING_TRANSFER", "EXTERNAL_TRANSACTION"), events.map { it.getJSONObject("payload").getString("transactionType") })
        assertTrue(events.all { it.getInt("schemaVersion") == 1 && it.getJSONObject("payload").getString("appVersion") == "1.0.0-beta.1" })

        // Téléphone double SIM : le dernier solde lu va à la SIM qui a reçu le SMS (abonnement 1).
        assertEquals(15_000.0, c.balanceEngine.current(SimIdentity.of(0, 1))!!.balance, 0.0)
    }
}

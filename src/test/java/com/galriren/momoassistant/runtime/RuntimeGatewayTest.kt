/*
 * Runs the runtime v2 gateway end to end against a local HustlerPayStandInServer: bootstrap,
 * heartbeats, job delivery over the socket and by fetch, reconnects, config cache and trust
 * refusals. setUp starts a fresh server with one account and exposes a single MTN SIM in slot 0.
 * tearDown closes the socket before shutting the server. Tests call the app container directly,
 * with no UI, and poll server-side state through awaitUntil, which idles the main looper between
 * checks. Jobs are added on the server with addJob, and their reported results are read back from
 * server.jobs.
 */
package com.galriren.momoassistant.runtime

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.galriren.momoassistant.MainActivity
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.RuntimeStatus
import com.galriren.momoassistant.domain.model.security.DeviceTrustStatus
import com.galriren.momoassistant.runtime.v2.HustlerPayApiException
import com.galriren.momoassistant.runtime.v2.RuntimeV2HeartbeatWorker
import com.galriren.momoassistant.stubs.AndroidKeyStoreStub
import com.galriren.momoassistant.stubs.HustlerPayStandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Passerelle runtime v2 de bout en bout contre le serveur HustlerPay de substitution. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TgaMomoApplication::class)
class RuntimeGatewayTest {

    companion object {
        const val EMAIL = "agent@momo.test"
        const val PASSWORD = "motdepasse"

        /**
         * JvmStatic is needed for JUnit to run this BeforeClass method, once before any test in
         * the class.
         */
        @JvmStatic
        @BeforeClass
        fun installKeystore() = AndroidKeyStoreStub.install()
    }

    /**
     * JUnit builds a new instance per test, so every test gets its own server.
     */
    private val server = HustlerPayStandInServer()
    private lateinit var app: TgaMomoApplication
    /**
     * Read through app on every access, so it follows whatever container app holds after a test
     * calls app.onCreate().
     */
    private val container get() = app.container

    @Before
    fun setUp() {
        server.start()
        server.addAccount(EMAIL, PASSWORD)
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // One subscription is active, so bootstrap reports exactly one SIM to the server.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                    .setCarrierName("MTN").setCountryIso("bj").buildSubscriptionInfo(),
            ),
        )
    }

    @After
    fun tearDown() {
        container.runtimeWebSocketClient.disconnect()
        server.shutdown()
    }

    @Test
    fun bootstrapGivesIdentitySimsConfigAndSocket() {
        val result = runBlocking { container.bootstrapOrchestrator.bootstrap(server.baseUrl, EMAIL, PASSWORD) }

        // On failure, the message carries the bootstrap exception.
        assertTrue(result.exceptionOrNull()?.toString(), result.isSuccess)
        val runtimeId = container.runtimeDevicePrefs.getRuntimeId()!!
        val runtime = server.runtimes.getValue(runtimeId)
        // The node id stored on the device must match the one the server assigned.
        assertEquals(runtime.nodeId, container.runtimeDevicePrefs.getNodeId())
        assertEquals(1, runtime.sims.length())
        assertEquals("MTN", runtime.sims.getJSONObject(0).getString("carrierName"))
        assertNotNull(container.runtimeConfigService.config.value)
        assertEquals(RuntimeStatus.REGISTERED, runBlocking { container.runtimeDeviceRepository.getCurrentOnce() }?.status)
        // The socket opens asynchronously after bootstrap returns.
        awaitUntil { server.isSocketOpen(runtimeId) }
        // The diagnostics must have logged the bootstrap POST with status "200".
        assertTrue(container.runtimeDiagnostics.entries.value.any { it.step == "POST /api/v2/runtime/bootstrap" && it.status == "200" })
        // Nouvel appareil : l'enrôlement part de NEW et reste dans l'historique.
        val history = runBlocking { container.deviceTrustHistoryRepository.getHistoryForDevice(runtimeId) }
        // Exactly one transition is expected.
        assertEquals(listOf(DeviceTrustStatus.NEW to DeviceTrustStatus.APPROVED), history.map { it.previousStatus to it.newStatus })
        // Nouvel enregistrement vers une adresse erronée : l'adresse qui marche reste.
        assertTrue(runBlocking { container.bootstrapOrchestrator.bootstrap("http://127.0.0.1:1", EMAIL, PASSWORD) }.isFailure)
        assertEquals(server.baseUrl, container.runtimeDevicePrefs.getBaseUrl())
    }

    @Test
    fun bootstrapWithWrongPasswordFailsWith401AndKeepsNoIdentity() {
        val result = runBlocking { container.bootstrapOrchestrator.bootstrap(server.baseUrl, EMAIL, "faux") }

        // The cast fails the test if the error is not a HustlerPayApiException.
        assertEquals(401, (result.exceptionOrNull() as HustlerPayApiException).statusCode)
        assertNull(container.runtimeDevicePrefs.getRuntimeId())
    }

    @Test
    fun heartbeatWorkerFromTheAppFactorySendsTrustAndLogsInAgainOn401() {
        bootstrap()
        val runtime = server.runtimes.getValue(container.runtimeDevicePrefs.getRuntimeId()!!)
        // setWorkerFactory makes the builder create the worker through the app's configured
        // factory, giving it the container's dependencies.
        val worker = TestListenableWorkerBuilder.from(app, RuntimeV2HeartbeatWorker::class.java)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory)
            .build() as RuntimeV2HeartbeatWorker

        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(1, runtime.heartbeats.size)
        val beat = runtime.heartbeats[0]
        assertEquals("1.0.0-beta.1", beat.getString("agentVersion"))
        // Each heartbeat carries the agent version and a device trust section with its schema
        // version.
        assertEquals("1.0.0", beat.getJSONObject("deviceTrust").getString("schemaVersion"))

        val oldToken = container.runtimeDevicePrefs.getJwtToken()
        // After expireTokens, the next heartbeat gets a 401. The worker still succeeds, a second
        // beat is recorded and the stored JWT changes, which shows that it logged in again.
        server.expireTokens()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(2, runtime.heartbeats.size)
        assertNotEquals(oldToken, container.runtimeDevicePrefs.getJwtToken())
    }

    @Test
    fun jobIsRefusedByTrustWhileTheSimIsNotCertified() {
        // app.onCreate() is not called first, so the SIM has not been certified when the job
        // arrives.
        val result = pushJobWithAppInForeground("tx-4")
        assertEquals("TRUST_RESTRICTED", result.getString("failureCode"))
        assertTrue(result.getString("resultMessage").contains("UNCERTIFIED"))
    }

    @Test
    fun pushedJobRunsThroughCoordinatorAndReportsBetaExpiryRefusal() {
        // Redémarrage du process avec la SIM présente : le conteneur l'auto-certifie au démarrage.
        app.onCreate()
        // Waits until SIM trust evaluation reports no blocking threat, so the refusal below comes
        // from a later check.
        awaitUntil { runBlocking { container.simTrustService.evaluate().blockingThreats.isEmpty() } }
        val result = pushJobWithAppInForeground("tx-1")
        assertEquals("FAILED", result.getString("outcome"))
        assertEquals("tx-1", result.getString("transactionId"))
        // The job passes trust but is refused with "PinUnavailable", and its message contains
        // "expiré".
        assertEquals(result.toString(), "PinUnavailable", result.getString("failureCode"))
        assertTrue(result.getString("resultMessage").contains("expiré"))
        // Besides the result, a JobExecuted event must reach the server.
        awaitUntil { server.events.any { it.getString("eventType") == "JobExecuted" } }
    }

    @Test
    fun jobAddedWhileOfflineRunsOnReconnect() {
        val runtimeId = bootstrap()
        seedProfile()
        awaitUntil { server.isSocketOpen(runtimeId) }
        // Lectures du bootstrap, puis de la connexion (drain et prochain job) : finies avant la coupure.
        awaitUntil { server.jobFetches.get() >= 3 }
        container.runtimeWebSocketClient.disconnect()
        // Waits until the server also sees the socket as closed.
        awaitUntil { !server.isSocketOpen(runtimeId) }

        val jobId = server.addJob(runtimeId, cashInPayload("tx-2", "INCONNU"))
        // 300 ms with no result shows that a job added while disconnected is not run.
        Thread.sleep(300)
        assertNull(server.jobs.getValue(jobId).result)

        // resume must reconnect and pick up the pending job.
        container.bootstrapOrchestrator.resume()

        awaitUntil { server.jobs.getValue(jobId).result != null }
        assertEquals("UNKNOWN_PROVIDER_CODE", server.jobs.getValue(jobId).result!!.getString("failureCode"))
    }

    @Test
    fun socketDroppedByServerReconnectsAndDrainsTheMissedJob() {
        val runtimeId = bootstrap()
        awaitUntil { server.isSocketOpen(runtimeId) }

        // The server closes the sockets and the job is added right after. The client must
        // reconnect by itself and drain the job it missed.
        server.dropSockets()
        val jobId = server.addJob(runtimeId, cashInPayload("tx-5", "INCONNU"))

        awaitUntil { server.jobs.getValue(jobId).result != null }
        assertTrue(server.isSocketOpen(runtimeId))
        assertEquals("UNKNOWN_PROVIDER_CODE", server.jobs.getValue(jobId).result!!.getString("failureCode"))
    }

    @Test
    fun configIsServedFromCacheWhenTheServerIsGone() {
        bootstrap()
        // Snapshot of the config cached by bootstrap, compared as text.
        val cached = container.runtimeConfigService.config.value.toString()
        server.shutdown()

        assertEquals(cached, runBlocking { container.runtimeConfigService.refresh() }.toString())
        // Only the first diagnostics entry is checked, so the failed refresh must sit at the head
        // of the list with status "ERREUR".
        assertTrue(container.runtimeDiagnostics.entries.value.first().status == "ERREUR")
    }

    @Test
    fun jobWithoutForegroundActivityWakesMainActivityThenFails() {
        val runtimeId = bootstrap()
        seedProfile()
        awaitUntil { server.isSocketOpen(runtimeId) }
        // Lectures du bootstrap, puis de la connexion (drain et prochain job) : finies avant la coupure.
        awaitUntil { server.jobFetches.get() >= 3 }
        container.runtimeWebSocketClient.disconnect()
        // Gives the disconnect time to settle before the job is added.
        Thread.sleep(500)
        val jobId = server.addJob(runtimeId, cashInPayload("tx-3", "MTN_BJ"))
        // Fetches the pending job into the local queue without a socket push.
        runBlocking { container.jobDispatcher.drainPendingAssignments() }
        // Rapport en 401 et nouvelle connexion refusée : le résultat reste à renvoyer.
        server.expireTokens()
        server.addAccount(EMAIL, "changé")

        // true means a job was taken from the queue. With no activity in the foreground, execution
        // wakes MainActivity, and the refusal cannot be reported yet.
        assertTrue(runBlocking { container.jobExecutionCoordinator.executeNextPendingJob() })

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Checks only that REORDER_TO_FRONT is set on the wake intent.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        assertNull(server.jobs.getValue(jobId).result)
        // Redémarrage, puis heartbeat qui se reconnecte : le job relivré renvoie son résultat sans être rejoué.
        server.addAccount(EMAIL, PASSWORD)
        app.onCreate()
        // This heartbeat reconnects, and the job delivered again sends its stored result.
        runBlocking { container.bootstrapOrchestrator.sendPeriodicHeartbeat() }
        awaitUntil { server.jobs.getValue(jobId).result != null }
        // No new activity start shows that the job was not executed a second time.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("NO_FOREGROUND_ACTIVITY", server.jobs.getValue(jobId).result!!.getString("failureCode"))
    }

    private fun bootstrap(): String {
        val result = runBlocking { container.bootstrapOrchestrator.bootstrap(server.baseUrl, EMAIL, PASSWORD) }
        assertTrue(result.exceptionOrNull()?.toString(), result.isSuccess)
        return container.runtimeDevicePrefs.getRuntimeId()!!
    }

    /** Runtime enregistré, profil MTN_BJ, app au premier plan : pousse un dépôt et rend le résultat rapporté au serveur. */
    private fun pushJobWithAppInForeground(transactionId: String): JSONObject {
        val runtimeId = bootstrap()
        seedProfile()
        // Registers a Robolectric-built activity as the current foreground activity so the job's
        // execution path has one.
        container.foregroundActivityHolder.current = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        awaitUntil { server.isSocketOpen(runtimeId) }
        val jobId = server.addJob(runtimeId, cashInPayload(transactionId, "MTN_BJ"))
        // Waits up to 40 s, longer than the default, for the result.
        awaitUntil(40_000) { server.jobs.getValue(jobId).result != null }
        return server.jobs.getValue(jobId).result!!
    }

    /**
     * Provider code MTN_BJ matches the jobs pushed with that code. Jobs with "INCONNU" find no
     * profile.
     */
    private fun seedProfile() {
        runBlocking {
            container.networkProfileRepository.insert(
                NetworkProfile(name = "MTN Bénin", country = Country.BENIN, operatorLabel = "MTN", providerCode = "MTN_BJ"),
            )
        }
    }

    /**
     * A CASH_IN job of 5000 to "97000000", keyed by transactionId, with the given provider code.
     */
    private fun cashInPayload(transactionId: String, providerCode: String) = JSONObject()
        .put("type", "CASH_IN")
        .put("providerCode", providerCode)
        .put("phoneNumber", "97000000")
        .put("amount", 5000)
        .put("transactionId", transactionId)

    /** Attend [condition] en laissant tourner la boucle principale (Dispatchers.Main sous Robolectric). */
    private fun awaitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException once the deadline has passed, so a condition that
            // never holds fails the test.
            check(System.currentTimeMillis() < end) { "Condition non atteinte en $timeoutMs ms" }
            // idle runs the tasks queued on the main looper, which Dispatchers.Main uses under
            // Robolectric. The sleep lets background threads and the server progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

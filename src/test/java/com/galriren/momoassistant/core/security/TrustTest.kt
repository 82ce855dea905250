/*
 * Tests for device trust, SIM trust and the restrictions built on them, against a MockWebServer
 * that stands in for the runtime backend. heartbeat pumps the main looper while waiting for a
 * request, so a null return shows nothing was published. Device trust is evaluated, changed by
 * enabling ADB, and then read back from cache. A report is published only once runtime ids are
 * saved. A fresh container certifies the present SIM at start, and a later swap in the same slot
 * blocks USSD execution and is written to the audit log.
 */
package com.galriren.momoassistant.core.security

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.core.security.policy.RestrictionDecision
import com.galriren.momoassistant.core.security.sim.SimThreatCode
import com.galriren.momoassistant.core.security.station.StationRestriction
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.runtime.v2.engine.ussd.UssdExecutionEngine
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrustTest {

    /**
     * Each try idles the main looper and waits up to 100 ms for a request; after all tries it
     * returns null.
     */
    private fun heartbeat(server: MockWebServer, tries: Int = 50): RecordedRequest? {
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            server.takeRequest(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    private fun runtimeServer() = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Every request gets an empty JSON body whatever its path.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}")
        }
        start()
    }

    @Test
    fun deviceTrust_scoresEveryDetector_andPublishesSignificantChangesInHeartbeat() {
        val server = runtimeServer()
        container.runtimeDevicePrefs.setBaseUrl(server.url("/").toString())
        // Saved runtime ids enable publishing and put rt-1 into the heartbeat path.
        container.runtimeDevicePrefs.saveV2Ids("node-1", "rt-1", "jwt-1")
        val service = container.deviceTrustService

        val first = runBlocking { service.evaluate() }
        // One result per detector, in the enum's declaration order.
        assertEquals(DetectorType.entries.toList(), first.detectorResults.map { it.detector })
        assertEquals(container.deviceTrustPolicy.calculateScore(first.activeThreats), first.score)
        val sent = heartbeat(server)!!
        assertEquals("/api/v2/runtime/rt-1/heartbeat", sent.path)
        val trust = JSONObject(sent.body.readUtf8()).getJSONObject("deviceTrust")
        assertEquals(first.score, trust.getInt("score"))
        assertEquals(first.reportId, trust.getString("reportId"))

        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Without invalidating the cache, the earlier detector results would hide the ADB change.
        service.invalidateCache()
        val second = runBlocking { service.evaluate() }
        assertTrue(second.activeThreats.any { it.code == "ADB_ENABLED" })
        // ADB_ENABLED lowers the score by exactly 15 points from the first report.
        assertEquals(first.score - 15, second.score)
        val adb = second.detectorResults.single { it.detector == DetectorType.ADB }
        assertEquals(listOf("ADB_ENABLED"), adb.threats.map { it.code })
        val changed = JSONObject(heartbeat(server)!!.body.readUtf8()).getJSONObject("deviceTrust")
        assertTrue(changed.getJSONArray("threats").toString().contains("ADB_ENABLED"))

        // Même résultat servi par le cache : aucune publication.
        val third = runBlocking { service.getCurrentReport() }!!
        assertEquals(second.reportId, third.reportId)
        assertNull(heartbeat(server, tries = 15))
        server.shutdown()
    }

    @Test
    fun trustReportNotSentBeforeRegistration_isSentOnceTheRuntimeIsRegistered() {
        val server = runtimeServer()
        container.runtimeDevicePrefs.setBaseUrl(server.url("/").toString())
        val report = runBlocking { container.deviceTrustService.evaluate() }
        // No runtime ids are saved yet, so evaluation publishes nothing.
        assertNull(heartbeat(server, tries = 5))

        container.runtimeDevicePrefs.saveV2Ids("node-1", "rt-1", "jwt-1")
        // Once ids exist, publishing the earlier report sends it with its original id.
        runBlocking { container.deviceTrustPublisher.publish(report) }
        val trust = JSONObject(heartbeat(server)!!.body.readUtf8()).getJSONObject("deviceTrust")
        assertEquals(report.reportId, trust.getString("reportId"))
        server.shutdown()
    }

    @Test
    fun sims_areCertifiedAtStart_swapsAreFlaggedAudited_andRuntimeExecutionsGated() {
        // Phone-state permission plus one subscription (id 4, slot 0) give startup a SIM to
        // certify.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(0).setCarrierName("MTN BJ").setCountryIso("bj").buildSubscriptionInfo(),
        )
        // A new container runs the startup path, which certifies the present SIMs.
        val started = AppContainer(app) // démarrage : auto-certification des SIMs présentes
        // Certification runs in the background, so evaluation is polled until UNCERTIFIED
        // disappears.
        val certified = poll { runBlocking { started.simTrustService.evaluate() }.takeIf { r -> r.threats.none { it.code == SimThreatCode.UNCERTIFIED } } }
        // Only NUMBER_UNVERIFIED remains, and all three restriction providers still allow.
        assertEquals(listOf(SimThreatCode.NUMBER_UNVERIFIED), certified.threats.map { it.code })
        runBlocking {
            assertEquals(RestrictionDecision.Allowed, started.simTrustRestrictionProvider.check())
            assertEquals(RestrictionDecision.Allowed, started.deviceTrustRestrictionProvider.check())
            assertEquals(RestrictionDecision.Allowed, started.stationTrustRestrictionProvider.check())
        }

        // Same slot with a new id and carrier is reported as a blocking SIM_SWAP.
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(9).setSimSlotIndex(0).setCarrierName("Moov BJ").setCountryIso("bj").buildSubscriptionInfo(),
        )
        val swapped = runBlocking { started.simTrustService.evaluate() }
        assertTrue(swapped.blockingThreats.any { it.code == SimThreatCode.SIM_SWAP })
        val station = runBlocking { started.stationTrustService.evaluate(null) }
        assertEquals(listOf(StationRestriction.SIM_UNTRUSTED), station.restrictions)
        // Execution is refused before any step: the flow is empty, and the reason names SIM_SWAP.
        val outcome = runBlocking {
            started.ussdExecutionEngine.execute(
                fragmentActivity(), UssdFlow(TransactionType.CASH_IN, emptyList()),
                Transaction(country = Country.BENIN, operator = Operator.MTN, transactionType = TransactionType.CASH_IN, amount = 100.0),
                "ref-1",
            )
        }
        assertTrue(outcome is UssdExecutionEngine.Outcome.Blocked)
        assertTrue((outcome as UssdExecutionEngine.Outcome.Blocked).reason.contains("SIM_SWAP"))

        val audit = File(app.filesDir, "security_audit.log")
        // The audit log is written asynchronously, so it is polled until both events are present.
        val log = poll { audit.takeIf { it.exists() }?.readText()?.takeIf { it.contains("SIM_SWAP_DETECTED") && it.contains("STATION_RESTRICTION_ACTIVATED") } }
        // The SIM id recorded in the log comes from the original SIM, slot 0 and id 4.
        assertTrue(log.contains("\"simId\":\"self_cert_slot_0_4\""))
    }

    private fun <T : Any> poll(read: () -> T?): T {
        // Up to 100 rounds of idling the main looper and a 50 ms pause, about 5 s.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(50)
        }
        error("Condition non atteinte")
    }
}

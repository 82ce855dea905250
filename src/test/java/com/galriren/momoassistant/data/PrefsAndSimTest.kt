/*
 * Checks that the preference classes keep their values across fresh instances, that the runtime
 * identity is stored encrypted, and that SIMs are read from the subscription manager. Most
 * assertions build a new instance over the same application context. This shows the values come
 * from storage and not from the object that wrote them. The keystore stub is installed before the
 * class runs, because the encrypted runtime prefs depend on it.
 */
package com.galriren.momoassistant.data

import android.Manifest
import android.app.Application
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.data.local.prefs.LatestWalletBalancePrefs
import com.galriren.momoassistant.data.local.prefs.NetworkProfilePrefs
import com.galriren.momoassistant.data.local.prefs.OnboardingPrefs
import com.galriren.momoassistant.data.local.prefs.PrivacyModePrefs
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.data.local.prefs.SmsScanWatermarkPrefs
import com.galriren.momoassistant.data.local.prefs.TransactionSafetyPrefs
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.RuntimeDevice
import com.galriren.momoassistant.domain.model.RuntimeStatus
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class PrefsAndSimTest {

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = installKeyStore()
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun runtimeIdentityIsKeptEncryptedAndCredentialsClearAlone() = runBlocking {
        val prefs = container().runtimeDevicePrefs
        prefs.saveV2Ids("node-1", "rt-1", "jwt-1")
        prefs.saveCredentials("agent@tga.bj", "secret")
        prefs.setBaseUrl("http://127.0.0.1:8080")

        // A new instance over the same context must read the saved values back from storage.
        val reopened = RuntimeDevicePrefs(app)
        assertEquals("rt-1", reopened.getRuntimeId())
        assertEquals("http://127.0.0.1:8080", reopened.getBaseUrl())
        // Clearing credentials removes the JWT but keeps the saved ids, so the device still counts
        // as bootstrapped.
        reopened.clearCredentials()
        assertNull(reopened.getJwtToken())
        assertTrue(reopened.isBootstrapped())
        // Le fichier ne contient pas les valeurs en clair.
        val raw = app.getSharedPreferences("runtime_device_secure_prefs", 0).all.values.joinToString()
        // Only the runtime id is searched for in the joined raw values.
        assertFalse(raw.contains("rt-1"))

        container().runtimeDeviceRepository.save(RuntimeDevice(deviceCode = "DEV-7", status = RuntimeStatus.REGISTERED))
        assertEquals("DEV-7", container().runtimeDeviceRepository.getCurrentOnce()?.deviceCode)
    }

    @Test
    fun userSettingsSurviveANewInstance() {
        PrivacyModePrefs(app).setEnabled(true)
        // Each read uses a new instance, so the value must have been persisted.
        assertTrue(PrivacyModePrefs(app).isEnabled.value)

        // With nothing saved yet, the step is WELCOME.
        assertEquals(DeviceLoginStep.WELCOME, OnboardingPrefs(app).getOnboardingStep())
        OnboardingPrefs(app).saveOnboardingStep(DeviceLoginStep.SIM_DETECTION)
        assertEquals(DeviceLoginStep.SIM_DETECTION, OnboardingPrefs(app).getOnboardingStep())

        val profile = NetworkProfile(id = 4, name = "MTN BJ", country = Country.BENIN, operatorLabel = "MTN")
        TransactionSafetyPrefs(app).setThreshold(profile, TransactionType.CASH_OUT, 200000.0)
        assertEquals(200000.0, TransactionSafetyPrefs(app).getThreshold(profile, TransactionType.CASH_OUT)!!, 0.0)
        // Thresholds are stored per profile and per type. Cash-in has none, so the result is null.
        assertNull(TransactionSafetyPrefs(app).getThreshold(profile, TransactionType.CASH_IN))

        assertNull(NetworkProfilePrefs(app).lastUsedProfileId)
        NetworkProfilePrefs(app).lastUsedProfileId = 4
        // The value is set from the literal 4 and read back as 4L.
        assertEquals(4L, NetworkProfilePrefs(app).lastUsedProfileId)

        val incoming = SmsScanWatermarkPrefs(app, "a")
        incoming.save(500L)
        // Watermarks are namespaced by key: key b sees nothing saved under key a.
        assertNull(SmsScanWatermarkPrefs(app, "b").get())
        assertEquals(500L, SmsScanWatermarkPrefs(app, "a").get())

        val latest = LatestWalletBalancePrefs(app)
        latest.saveIfNewer(LatestWalletBalancePrefs.Snapshot(900.0, 20L))
        // This snapshot has timestamp 10, older than 20, so saveIfNewer leaves the 900 snapshot in
        // place.
        latest.saveIfNewer(LatestWalletBalancePrefs.Snapshot(100.0, 10L))
        assertEquals(LatestWalletBalancePrefs.Snapshot(900.0, 20L), LatestWalletBalancePrefs(app).get())
    }

    @Test
    fun simsAreReadFromSubscriptionManager() {
        // Granted first; without the permission the provider reports PermissionDenied.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val manager = app.getSystemService(SubscriptionManager::class.java)
        shadowOf(manager).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("MTN").setCountryIso("bj").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Moov").setCountryIso("bj").buildSubscriptionInfo(),
        )
        val result = container().simInfoProvider.getAvailableSims() as SimSelectionResult.Available
        // Slot indexes 0 and 1 map to SIM_1 and SIM_2, and each keeps its subscription id.
        assertEquals(listOf(SimSlot.SIM_1 to 11, SimSlot.SIM_2 to 12), result.simCards.map { it.slot to it.subscriptionId })
        assertEquals("Moov", result.simCards[1].carrierName)

        shadowOf(manager).setActiveSubscriptionInfoList(null)
        // A null subscription list yields NoSimDetected.
        assertEquals(SimSelectionResult.NoSimDetected, container().simInfoProvider.getAvailableSims())
    }
}

/*
 * Checks how the PIN use cases behave when the gateway key's authentication window has expired,
 * and then checks trust scoring. ExpiringWindowCipher wraps the real cipher provider and throws
 * UserNotAuthenticatedException whenever its window is closed. The use cases are built by hand
 * with this wrapper instead of the container's provider. The tests then open and close the window
 * around configure, session recording and unlock. The remaining tests check trust-score bounds,
 * trust levels, blocking of critical threats and expiry in the detector cache.
 */
package com.galriren.momoassistant.core.security

import android.security.keystore.UserNotAuthenticatedException
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.policy.DefaultRuntimeTrustPolicy
import com.galriren.momoassistant.core.security.policy.DefaultTrustPolicy
import com.galriren.momoassistant.core.security.policy.RestrictionDecision
import com.galriren.momoassistant.core.security.trust.CachedDetectorResult
import com.galriren.momoassistant.core.security.trust.DetectorResult
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.DeviceTrustCacheImpl
import com.galriren.momoassistant.core.security.trust.ThreatSignal
import com.galriren.momoassistant.core.security.trust.TrustLevel
import com.galriren.momoassistant.data.security.PinCipherProviderImpl
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.model.security.UnlockPinResult
import com.galriren.momoassistant.domain.usecase.security.ConfigurePinUseCase
import com.galriren.momoassistant.domain.usecase.security.UnlockPinForTransactionUseCase
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class SecurityRulesTest {

    /** Clé gateway dont la fenêtre d'authentification est expirée jusqu'à la prochaine confirmation. */
    private class ExpiringWindowCipher(private val real: PinCipherProvider) : PinCipherProvider by real {
        /**
         * Closed by default; tests open and close it to decide whether cipher creation succeeds.
         */
        var windowOpen = false
        /**
         * The check runs before delegating, so no cipher is created while closed; every other
         * member is delegated unchanged through `by real`.
         */
        override fun createEncryptCipher(): Cipher = check().let { real.createEncryptCipher() }
        override fun createDecryptCipher(iv: ByteArray): Cipher = check().let { real.createDecryptCipher(iv) }
        private fun check() {
            if (!windowOpen) throw UserNotAuthenticatedException()
        }
    }

    @Test
    fun expiredGatewayWindow_asksIdentityAgain_andNeverWipesTheVault() {
        val activity = fragmentActivity()
        val c = container
        // Marks the gateway key as in use, so the use cases follow the gateway path.
        c.gatewayMigrationPrefs.setMigrated(true)
        val cipher = ExpiringWindowCipher(PinCipherProviderImpl(c.keystoreKeyProvider))
        val configure = ConfigurePinUseCase(c.biometricAuthenticator, cipher, c.pinVaultRepository, c.biometricSessionRepository, c.keystoreKeyProvider, c.onboardingPrefs, c.securityAuditLogger)
        c.onboardingPrefs.saveOnboardingStep(DeviceLoginStep.READY)

        // No answers are given: with the window closed, cipher creation fails before any prompt
        // would appear.
        val refused = drive(activity) { configure(activity, 5L, Country.TOGO, "24680".toCharArray()) }.first
        assertEquals(BiometricAuthResultType.ERROR, refused.type)
        // An unauthenticated key is reported as an error, not as an invalidated key, so nothing is
        // reset.
        assertEquals(false, refused.keyInvalidated)
        assertEquals(DeviceLoginStep.READY, c.onboardingPrefs.getOnboardingStep())

        // Opening the window lets configure succeed with a single approval.
        cipher.windowOpen = true
        assertEquals(BiometricAuthResultType.SUCCESS, drive(activity, PromptAnswer.APPROVE) { configure(activity, 5L, Country.TOGO, "24680".toCharArray()) }.first.type)
        // A recorded session, then a closed window, reproduces the case where the key expired in
        // between.
        c.biometricSessionRepository.recordSuccessfulAuthentication()
        cipher.windowOpen = false
        val unlock = UnlockPinForTransactionUseCase(c.biometricAuthenticator, cipher, c.pinVaultRepository, c.biometricSessionRepository, c.gatewayMigrationPrefs, c.keystoreKeyProvider, c.onboardingPrefs, c.securityAuditLogger)
        // The container's authenticator confirms identity once but does not reopen the window, so
        // decryption still fails.
        val (result, prompts) = drive(activity, PromptAnswer.APPROVE) { unlock(activity, 5L, Country.TOGO) }
        assertEquals(UnlockPinResult.Failed::class, result::class) // la fenêtre reste fermée : pas d'effacement
        assertEquals(1, prompts)
        // The vault entry and the onboarding step survive the failure.
        assertNotNull(runBlocking { c.pinVaultRepository.get(5L) })
        assertEquals(DeviceLoginStep.READY, c.onboardingPrefs.getOnboardingStep())
    }

    @Test
    fun confirmedIdentity_reopensGatewayWindow_andUnlocks() {
        val activity = fragmentActivity()
        val c = container
        c.gatewayMigrationPrefs.setMigrated(true)
        val cipher = ExpiringWindowCipher(PinCipherProviderImpl(c.keystoreKeyProvider)).apply { windowOpen = true }
        val configure = ConfigurePinUseCase(c.biometricAuthenticator, cipher, c.pinVaultRepository, c.biometricSessionRepository, c.keystoreKeyProvider, c.onboardingPrefs, c.securityAuditLogger)
        drive(activity, PromptAnswer.APPROVE) { configure(activity, 6L, Country.TOGO, "13570".toCharArray()) }
        c.biometricSessionRepository.recordSuccessfulAuthentication()
        cipher.windowOpen = false
        // Reopens the window only after identity confirmation returns, like a key whose validity
        // window restarts once the user authenticates.
        val authenticator = object : BiometricAuthenticator by c.biometricAuthenticator {
            override suspend fun confirmIdentity(host: androidx.fragment.app.FragmentActivity, title: String, subtitle: String?) =
                c.biometricAuthenticator.confirmIdentity(host, title, subtitle).also { cipher.windowOpen = true }
        }
        val unlock = UnlockPinForTransactionUseCase(authenticator, cipher, c.pinVaultRepository, c.biometricSessionRepository, c.gatewayMigrationPrefs, c.keystoreKeyProvider, c.onboardingPrefs, c.securityAuditLogger)
        val (result, prompts) = drive(activity, PromptAnswer.APPROVE) { unlock(activity, 6L, Country.TOGO) }
        assertArrayEquals("13570".toCharArray(), (result as UnlockPinResult.Success).pin)
        // One confirmation was enough to reopen the window and decrypt the stored PIN.
        assertEquals(1, prompts)
    }

    @Test
    fun trustPolicies_boundScore_andBlockCriticalThreats() {
        val policy = DefaultTrustPolicy()
        val critical = List(3) { ThreatSignal("T$it", SecuritySeverity.CRITICAL) }
        // No threats gives the top score of 100; three critical threats bring it to the floor of
        // 0.
        assertEquals(100, policy.calculateScore(emptyList()))
        assertEquals(0, policy.calculateScore(critical))
        assertEquals(TrustLevel.UNTRUSTED, policy.resolveLevel(0))
        assertEquals(TrustLevel.TRUSTED, policy.resolveLevel(80))
        // Evaluation of the Robolectric device, with no threat added, is allowed.
        val report = runBlocking { container.deviceTrustService.evaluate() }
        assertEquals(RestrictionDecision.Allowed, DefaultRuntimeTrustPolicy().decide(report))
        // Adding one critical root signal restricts access, and the reason names its code.
        val rooted = report.copy(activeThreats = report.activeThreats + ThreatSignal("ROOT_SU_BINARY", SecuritySeverity.CRITICAL))
        assertTrue((DefaultRuntimeTrustPolicy().decide(rooted) as RestrictionDecision.Restricted).reason.contains("ROOT_SU_BINARY"))
    }

    @Test
    fun detectorCache_dropsExpiredEntries() {
        val cache = DeviceTrustCacheImpl()
        val result = DetectorResult(DetectorType.ROOT, emptyList(), 1, true)
        // Last argument set one millisecond in the past makes get drop the entry.
        cache.put(DetectorType.ROOT, CachedDetectorResult(DetectorType.ROOT, result, 0, System.currentTimeMillis() - 1))
        assertNull(cache.get(DetectorType.ROOT))
        // Long.MAX_VALUE never lies in the past, so this entry is returned.
        cache.put(DetectorType.ROOT, CachedDetectorResult(DetectorType.ROOT, result, 0, Long.MAX_VALUE))
        assertEquals(result, cache.get(DetectorType.ROOT)?.result)
    }
}

/*
 * Covers the two PINs the app keeps. The agent access PIN is stored as a salted hash. The mobile
 * money PIN is stored encrypted in a vault and released for one transaction after a biometric
 * prompt. Each suspending use case runs through drive, which pumps the main looper, answers each
 * prompt in turn and returns the prompt count. Tests also follow keystore invalidation, migration
 * to the gateway key, clearing of the biometric session and the identity check that guards wiping
 * transactions.
 */
package com.galriren.momoassistant.core.security

import androidx.compose.runtime.mutableStateOf
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.model.security.ConfigureAgentAccessPinResult
import com.galriren.momoassistant.domain.model.security.UnlockPinResult
import com.galriren.momoassistant.domain.model.security.VerifyAgentAccessPinResult
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import com.galriren.momoassistant.presentation.settings.runMaintenanceAction
import com.galriren.momoassistant.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PinSecurityTest {
    /**
     * Host activity for every biometric prompt in this class.
     */
    private val activity = fragmentActivity()

    /**
     * Approves exactly one prompt and keeps only the use case result, dropping the prompt count.
     */
    private fun storePin(profileId: Long, pin: String) = drive(activity, PromptAnswer.APPROVE) {
        container.configurePinUseCase(activity, profileId, Country.BENIN, pin.toCharArray())
    }.first

    /**
     * Returns both the result and the number of prompts shown; with no answers, any prompt makes
     * drive fail.
     */
    private fun unlock(profileId: Long, vararg answers: PromptAnswer) = drive(activity, *answers) {
        container.unlockPinForTransactionUseCase(activity, profileId, Country.BENIN)
    }

    @Test
    fun accessPin_isSaltedHash_andUnlocksOnlyWithSamePin() = runBlocking {
        // Configured with a null activity, so no prompt host is available for this call.
        val result = container.configureAgentAccessPinUseCase(null, 7L, "2468".toCharArray())
        assertEquals(ConfigureAgentAccessPinResult.Success, result)
        val (hash, salt) = container.agentAccessPinRepository.getHashAndSalt(7L)!!
        // Salt is 16 bytes, and the stored hash is not the raw PIN bytes.
        assertEquals(16, salt.size)
        assertFalse(hash.contentEquals("2468".toByteArray()))
        assertEquals(VerifyAgentAccessPinResult.Success, container.verifyAgentAccessPinUseCase(7L, "2468".toCharArray()))
        assertEquals(VerifyAgentAccessPinResult.InvalidPin, container.verifyAgentAccessPinUseCase(7L, "2469".toCharArray()))
        // Agent 8 has no access PIN at all, which is a distinct result from a wrong PIN.
        assertEquals(VerifyAgentAccessPinResult.NotConfigured, container.verifyAgentAccessPinUseCase(8L, "2468".toCharArray()))
    }

    @Test
    fun accessPin_equalToMobileMoneyPin_isRefused() {
        val profileId = runBlocking {
            container.networkProfileRepository.insert(NetworkProfile(name = "MTN Bénin", country = Country.BENIN, operatorLabel = "MTN"))
        }
        assertEquals(BiometricAuthResultType.SUCCESS, storePin(profileId, "13579").type)
        // Agent 3 is refused the digits already stored as the mobile money PIN of the inserted
        // profile.
        val (same, _) = drive(activity, PromptAnswer.APPROVE) {
            container.configureAgentAccessPinUseCase(activity, 3L, "13579".toCharArray())
        }
        assertEquals(ConfigureAgentAccessPinResult.CollidesWithTransactionPin, same)
        val (other, _) = drive(activity, PromptAnswer.APPROVE) {
            container.configureAgentAccessPinUseCase(activity, 3L, "97531".toCharArray())
        }
        assertEquals(ConfigureAgentAccessPinResult.Success, other)
        val pin = "13579".toCharArray()
        assertTrue(pin.any { it != '\u0000' })
        runBlocking { container.configureAgentAccessPinUseCase(null, 4L, pin) }
        assertTrue("le PIN est effacé", pin.all { it == '\u0000' })
    }

    @Test
    fun mobileMoneyPin_isStoredEncrypted_andUnlockedForOneTransaction() {
        assertEquals(BiometricAuthResultType.SUCCESS, storePin(11L, "12345").type)
        val stored = runBlocking { container.pinVaultRepository.get(11L) }!!
        // Decoding as ISO-8859-1 maps each byte to one char, so the plain digits would show up if
        // stored as text.
        assertFalse(String(stored.ciphertext, Charsets.ISO_8859_1).contains("12345"))
        val (result, prompts) = unlock(11L, PromptAnswer.APPROVE)
        assertEquals(1, prompts)
        assertArrayEquals("12345".toCharArray(), (result as UnlockPinResult.Success).pin)
        // A cancelled prompt yields Cancelled rather than Failed.
        assertEquals(UnlockPinResult.Cancelled, unlock(11L, PromptAnswer.CANCEL).first)
        // No answers are given: profile 99 has no vault entry, so the use case returns before any
        // prompt.
        assertEquals(UnlockPinResult.NotConfigured, unlock(99L).first)
    }

    @Test
    fun keyInvalidation_wipesVault_andSendsOnboardingBackToSecuritySetup() {
        storePin(12L, "11111")
        storePin(13L, "22222")
        container.onboardingPrefs.saveOnboardingStep(DeviceLoginStep.READY)
        // Makes the PIN key unusable, as when the device's credentials change.
        AndroidKeyStoreStub.invalidate("momo_pin_key")
        // No answers are given, so the 0 prompts asserted below also means no prompt was even
        // attempted.
        val (result, prompts) = unlock(12L)
        assertEquals(UnlockPinResult.KeyInvalidated, result)
        assertEquals(0, prompts)
        runBlocking {
            // Both vault entries are wiped, not only the one being unlocked.
            assertNull(container.pinVaultRepository.get(12L))
            assertNull(container.pinVaultRepository.get(13L))
        }
        assertFalse("momo_pin_key" in AndroidKeyStoreStub.aliases())
        // Onboarding goes back to SECURITY_SETUP so a new PIN has to be configured.
        assertEquals(DeviceLoginStep.SECURITY_SETUP, container.onboardingPrefs.getOnboardingStep())
        assertTrue(File(app.filesDir, "security_audit.log").readText().contains("KEY_INVALIDATED"))
        assertEquals(1L, container.securityMetricsCollector.keystoreInvalidations.get())
    }

    @Test
    fun gatewayMigration_switchesKey_andClearedSessionForcesIdentityConfirmation() {
        storePin(21L, "55555")
        // Migration drops vault entries encrypted under the old key; the PIN has to be stored
        // again.
        val migration = runBlocking { container.migrateToGatewayKeystoreUseCase() }
        assertTrue(migration.isSuccess)
        assertTrue(container.gatewayMigrationPrefs.isMigrated())
        assertNull(runBlocking { container.pinVaultRepository.get(21L) })
        // Among aliases starting with momo_pin, only the gateway key remains.
        assertEquals(setOf("momo_pin_gateway_key"), AndroidKeyStoreStub.aliases().filter { it.startsWith("momo_pin") }.toSet())

        storePin(21L, "66666")
        // Un nouveau PIN invalide la session : le premier déverrouillage confirme l'identité.
        assertEquals(1, unlock(21L, PromptAnswer.APPROVE).second)
        // Second unlock gets no answers and still succeeds: the session opened above spares the
        // prompt.
        val (second, noPrompt) = unlock(21L)
        assertArrayEquals("66666".toCharArray(), (second as UnlockPinResult.Success).pin)
        assertEquals(0, noPrompt)
        // Connexion : la session biométrique est vidée, le déverrouillage redemande l'identité.
        container.clearBiometricSessionUseCase()
        assertEquals(1, unlock(21L, PromptAnswer.APPROVE).second)
    }

    @Test
    fun wipingTransactions_requiresIdentityConfirmation() {
        runBlocking {
            container.transactionRepository.insert(
                Transaction(country = Country.BENIN, operator = Operator.MTN, transactionType = TransactionType.CASH_IN, amount = 500.0),
            )
        }
        // Observable status string that the maintenance action writes for the screen.
        val status = mutableStateOf("")
        suspend fun wipe() = runMaintenanceAction(
            container.biometricAuthenticator, activity, "Confirmer", container.transactionRepository, "Supprimé", "Annulé", status,
        )
        // Cancelling the prompt keeps the inserted row; only the approved run empties the table.
        drive(activity, PromptAnswer.CANCEL) { wipe() }
        assertEquals("Annulé", status.value)
        assertEquals(1, runBlocking { container.transactionRepository.getAll().first() }.size)
        drive(activity, PromptAnswer.APPROVE) { wipe() }
        assertEquals("Supprimé", status.value)
        assertTrue(runBlocking { container.transactionRepository.getAll().first() }.isEmpty())
    }
}

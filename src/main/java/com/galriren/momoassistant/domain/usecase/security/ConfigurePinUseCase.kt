/*
 * Encrypts a transaction PIN behind a biometric prompt and stores it for a profile. A fresh
 * encrypt cipher from the cipher provider goes to the authenticator. Only a SUCCESS result that
 * carries an authenticated cipher leads to encryption, saving in the vault and invalidating the
 * biometric session. Failures become ERROR results. A keystore invalidation also logs an audit
 * event, clears the vault, deletes the key and sends onboarding back to security setup. The pin
 * array is wiped on every exit path, so callers must not reuse it after the call.
 */
package com.galriren.momoassistant.domain.usecase.security

import android.security.keystore.UserNotAuthenticatedException
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.core.security.KeystoreKeyProvider
import com.galriren.momoassistant.core.security.PinCipherProvider
import com.galriren.momoassistant.core.security.SecurePinEraser
import com.galriren.momoassistant.core.security.audit.SecurityAuditLogger
import com.galriren.momoassistant.core.security.audit.SecurityEvent
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.data.local.prefs.OnboardingStepPersister
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.security.BiometricAuthResult
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import java.security.InvalidKeyException
import java.security.UnrecoverableKeyException
import kotlinx.coroutines.CancellationException

/**
 * Configure le PIN de la plateforme (chiffrement Keystore + biométrie).
 */
class ConfigurePinUseCase(
    private val biometricAuthenticator: BiometricAuthenticator,
    private val pinCipherProvider: PinCipherProvider,
    private val pinVaultRepository: PinVaultRepository,
    private val biometricSessionRepository: BiometricSessionRepository,
    private val keyProvider: KeystoreKeyProvider,
    private val onboardingPrefs: OnboardingStepPersister,
    private val securityAuditLogger: SecurityAuditLogger
) {
    /**
     * On both SUCCESS and non-SUCCESS prompt outcomes, the authenticator's result is returned
     * unchanged; only thrown exceptions are turned into new ERROR results.
     */
    suspend operator fun invoke(
        host: FragmentActivity,
        profileId: Long,
        country: Country,
        pin: CharArray
    ): BiometricAuthResult {
        // The outer try exists only for its finally block, so the wipe also runs when the inner
        // catch rethrows a cancellation or the elvis below returns early.
        return try {
            try {
                // The cipher is created before the prompt so the prompt can authenticate this
                // cipher; an exception here skips the prompt and goes straight to the catch below.
                val cipher = pinCipherProvider.createEncryptCipher()
                val authResult = biometricAuthenticator.authenticate(
                    host = host,
                    cipher = cipher,
                    title = "Configurer votre code PIN",
                    subtitle = "Confirmez votre identité pour sécuriser votre PIN MoMo"
                )

                // Cancel, failure and error outcomes pass through as they are, and nothing is
                // saved or invalidated.
                if (authResult.type != BiometricAuthResultType.SUCCESS) {
                    authResult
                } else {
                    // A SUCCESS with no cipher is downgraded to ERROR; this return still runs the
                    // outer finally, so the pin is wiped.
                    val authCipher = authResult.authenticatedCipher
                        ?: return BiometricAuthResult(
                            type = BiometricAuthResultType.ERROR,
                            errorMessage = "Cipher authentifié manquant"
                        )
                    // Encryption uses the cipher returned by the prompt, not the one created
                    // above.
                    val payload = pinCipherProvider.encrypt(authCipher, pin)
                    pinVaultRepository.save(profileId, payload)
                    // Runs only after the save succeeds, so a session opened before the PIN
                    // changed is not reused.
                    biometricSessionRepository.invalidate()
                    authResult
                }
            } catch (e: Exception) {
                // A cancelled caller (screen closed during the prompt) is not a configuration error.
                if (e is CancellationException) throw e
                // The audit event records the profile, the country name and the exception message,
                // or "none" when the message is null.
                if (e.isKeystoreInvalidationException()) {
                    securityAuditLogger.log(
                        SecurityEvent(
                            eventType = "KEY_INVALIDATED",
                            severity = SecuritySeverity.HIGH,
                            metadata = mapOf(
                                "action" to "encrypt_transaction_pin",
                                "profileId" to profileId.toString(),
                                "country" to country.name,
                                "exception" to (e.message ?: "none")
                            )
                        )
                    )
                    // The vault is cleared before the key is deleted, so no stored payload is left
                    // that needs the deleted key; the onboarding step is then reset so setup
                    // starts again from security.
                    pinVaultRepository.clearAll()
                    keyProvider.deleteKey()
                    onboardingPrefs.saveOnboardingStep(DeviceLoginStep.SECURITY_SETUP)
                    BiometricAuthResult(
                        type = BiometricAuthResultType.ERROR,
                        errorMessage = "Cle de securite invalidee. Configuration réinitialisée. Veuillez configurer a nouveau.",
                        keyInvalidated = true
                    )
                } else {
                    // Any other exception, including failures inside encrypt or save, gets this
                    // generic screen-lock message and keeps keyInvalidated at its default.
                    BiometricAuthResult(
                        type = BiometricAuthResultType.ERROR,
                        errorMessage = "Configuration du PIN impossible : vérifiez qu'un verrouillage d'écran (empreinte ou code) est configuré sur l'appareil."
                    )
                }
            }
        } finally {
            // Runs on success, on error results and on rethrown cancellation alike.
            SecurePinEraser.wipe(pin)
        }
    }

    /** Parcourt la chaîne des causes à la recherche d'une clé Keystore invalidée (KeyPermanentlyInvalidatedException reconnue par son nom, sans dépendre du SDK de compilation). */
    private fun Throwable.isKeystoreInvalidationException(): Boolean {
        // Walks the whole cause chain. Any InvalidKeyException or UnrecoverableKeyException counts
        // as invalidation, not only KeyPermanentlyInvalidatedException, except an expired
        // authentication window (UserNotAuthenticatedException), which is not an invalidation.
        var current: Throwable? = this
        while (current != null) {
            // Must come before the InvalidKeyException test, because UserNotAuthenticatedException
            // is a subclass of it. It also stops the walk, even when a deeper cause would match.
            if (current is UserNotAuthenticatedException) return false
            val name = current.javaClass.name
            if (current is InvalidKeyException ||
                current is UnrecoverableKeyException ||
                name == "android.security.keystore.KeyPermanentlyInvalidatedException" ||
                name.endsWith("KeyPermanentlyInvalidatedException")
            ) {
                return true
            }
            // Example: an IllegalStateException whose cause is an UnrecoverableKeyException
            // returns true on the second pass.
            current = current.cause
        }
        // Reached when the chain ends with no match, for example for a single exception with a
        // null cause.
        return false
    }
}

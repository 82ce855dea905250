package com.galriren.momoassistant.domain.usecase.security

import android.security.keystore.UserNotAuthenticatedException
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.core.security.KeystoreKeyProvider
import com.galriren.momoassistant.core.security.PinCipherProvider
import com.galriren.momoassistant.core.security.audit.SecurityAuditLogger
import com.galriren.momoassistant.core.security.audit.SecurityEvent
import com.galriren.momoassistant.core.security.audit.SecurityMetricsCollector
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.data.local.prefs.OnboardingStepPersister
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.security.BiometricAuthResult
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.model.security.EncryptedPin
import com.galriren.momoassistant.domain.model.security.UnlockPinResult
import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository
import com.galriren.momoassistant.domain.repository.security.GatewayMigrationStore
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import kotlinx.coroutines.CancellationException
import java.security.InvalidKeyException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher

/**
 * Déchiffre le PIN pour la durée d'une transaction, après authentification biométrique.
 *
 * Si la clé Keystore est invalidée, journalise l'événement via [SecurityAuditLogger],
 * vide le [PinVaultRepository], supprime la clé, ramène l'onboarding à l'étape de
 * sécurité et retourne [UnlockPinResult.KeyInvalidated].
 *
 * Le PIN [CharArray] retourné doit être effacé par l'appelant dès que
 * l'utilisation est terminée.
 */
class UnlockPinForTransactionUseCase(
    private val biometricAuthenticator: BiometricAuthenticator,
    private val pinCipherProvider: PinCipherProvider,
    private val pinVaultRepository: PinVaultRepository,
    private val biometricSessionRepository: BiometricSessionRepository,
    private val gatewayMigrationPrefs: GatewayMigrationStore,
    private val keyProvider: KeystoreKeyProvider,
    private val onboardingPrefs: OnboardingStepPersister,
    private val securityAuditLogger: SecurityAuditLogger,
    private val metricsCollector: SecurityMetricsCollector? = null,
) {

    /**
     * Lance la demande biométrique et retourne le PIN si succès.
     *
     * @param host     [FragmentActivity] hôte requise (BiometricPrompt).
     * @param country  Pays du profil actif.
     * @return [UnlockPinResult.Success] contenant le PIN, ou un état d'erreur typé.
     */
    suspend operator fun invoke(
        host: FragmentActivity,
        profileId: Long,
        country: Country,
    ): UnlockPinResult {
        
        // ── 1. Check if PIN exists ──
        val encryptedPin = pinVaultRepository.get(profileId) 
            ?: return UnlockPinResult.NotConfigured

        // ── 2. Flow ──
        return try {
            // The migration flag alone decides which flow runs. Both flows end up in the same
            // invalidation handling below.
            val result = if (!gatewayMigrationPrefs.isMigrated()) {
                // Pre-migration: Flow A (CryptoObject)
                legacyUnlock(host, encryptedPin)
            } else {
                // Post-migration: Gateway Flow
                gatewayUnlock(host, encryptedPin)
            }

            // Only Success and Failed are counted as attempts. Cancelled results are not recorded
            // as failures.
            if (result is UnlockPinResult.Success) {
                metricsCollector?.recordUnlockAttempt(success = true)
            } else if (result is UnlockPinResult.Failed) {
                metricsCollector?.recordUnlockAttempt(success = false)
            }
            result
        } catch (e: Exception) {
            // A cancelled caller (screen closed during the prompt) is neither a failure nor an
            // invalidation.
            if (e is CancellationException) throw e
            // Generic exception handling
            if (isKeystoreInvalidationException(e)) {
                metricsCollector?.recordKeystoreInvalidation()
                metricsCollector?.recordUnlockAttempt(success = false)
                securityAuditLogger.log(
                    SecurityEvent(
                        eventType = "KEY_INVALIDATED",
                        severity = SecuritySeverity.HIGH,
                        metadata = mapOf(
                            "action" to "decrypt_transaction_pin",
                            "profileId" to profileId.toString(),
                            "country" to country.name,
                            "exception" to (e.message ?: "none"),
                        ),
                    ),
                )
                // Entries encrypted with an invalidated key can no longer be decrypted, so every
                // stored PIN is dropped. Onboarding is then sent back to security setup so a new
                // key and PIN get enrolled.
                pinVaultRepository.clearAll()
                keyProvider.deleteKey()
                onboardingPrefs.saveOnboardingStep(DeviceLoginStep.SECURITY_SETUP)
                UnlockPinResult.KeyInvalidated
            } else {
                metricsCollector?.recordUnlockAttempt(success = false)
                // Exception details stay out of the user-facing message.
                UnlockPinResult.Failed(
                    "Déverrouillage du PIN impossible : vérifiez la configuration " +
                    "de sécurité de l'appareil.",
                )
            }
        }
    }

    /**
     * Walks the whole cause chain, so a key error wrapped by the cipher provider or the
     * authenticator still counts as invalidation. Matching on the class name as well as the type
     * catches the permanent-invalidation exception however it is loaded. An expired
     * authentication window (UserNotAuthenticatedException) is not an invalidation.
     */
    private fun isKeystoreInvalidationException(e: Throwable?): Boolean {
        var current = e
        while (current != null) {
            if (current is UserNotAuthenticatedException) return false
            val name = current.javaClass.name
            if (current is InvalidKeyException ||
                current is UnrecoverableKeyException ||
                name == "android.security.keystore.KeyPermanentlyInvalidatedException" ||
                name.endsWith("KeyPermanentlyInvalidatedException")
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /** Comportement original (Flow A) basé sur l'IV Keystore. */
    private suspend fun legacyUnlock(activity: FragmentActivity, encryptedPin: EncryptedPin): UnlockPinResult {
        // The cipher is bound to the prompt. Decryption must use the cipher handed back after
        // authentication, not this instance.
        val cipher = pinCipherProvider.createDecryptCipher(encryptedPin.iv)
        val result = biometricAuthenticator.authenticate(
            host = activity,
            cipher = cipher,
            title = "Déverrouiller votre PIN MoMo",
            subtitle = "Authentification requise avant la transaction",
        )
        return when (result.type) {
            BiometricAuthResultType.SUCCESS -> {
                // A success without an authenticated cipher is treated as a failure instead of
                // decrypting with the unauthenticated one.
                val authenticatedCipher = result.authenticatedCipher
                    ?: return UnlockPinResult.Failed("Cipher authentifié manquant")
                val pin = pinCipherProvider.decrypt(authenticatedCipher, encryptedPin)
                UnlockPinResult.Success(pin = pin)
            }
            BiometricAuthResultType.CANCELLED -> UnlockPinResult.Cancelled
            else -> UnlockPinResult.Failed(result.errorMessage)
        }
    }

    /** Nouveau comportement post-migration (Gateway Flow). */
    private suspend fun gatewayUnlock(activity: FragmentActivity, encryptedPin: EncryptedPin): UnlockPinResult {
        // A pending invalidation forces an explicit identity confirmation before the key is used,
        // even if an earlier authentication window might still be open.
        if (biometricSessionRepository.consumeInvalidation()) {
            val authResult = biometricAuthenticator.confirmIdentity(
                host = activity,
                title = "Confirmer votre identité",
                subtitle = null
            )
            if (authResult.type != BiometricAuthResultType.SUCCESS) {
                return mapRefreshFailure(authResult)
            }
        }

        // A null cipher means initialisation failed only because the key's authentication window
        // had expired. Any other exception propagates to the catch in invoke.
        var cipher: Cipher? = null
        try {
            cipher = pinCipherProvider.createDecryptCipher(encryptedPin.iv)
        } catch (e: UserNotAuthenticatedException) {
            // Authentication window expired: re-authenticate below
        }

        val pin = if (cipher != null) {
            pinCipherProvider.decrypt(cipher, encryptedPin)
        } else {
            val authResult = biometricAuthenticator.confirmIdentity(
                host = activity,
                title = "Déverrouiller votre PIN MoMo",
                subtitle = "Authentification requise"
            )
            if (authResult.type != BiometricAuthResultType.SUCCESS) {
                return mapRefreshFailure(authResult)
            }
            // The cipher is re-created rather than reused, because the first init failed. This
            // relies on the window opened by the confirmation that just succeeded.
            val freshCipher = pinCipherProvider.createDecryptCipher(encryptedPin.iv)
            pinCipherProvider.decrypt(freshCipher, encryptedPin)
        }

        // This is reached only after decryption returned, so a throwing decrypt never records a
        // successful authentication.
        biometricSessionRepository.recordSuccessfulAuthentication()
        return UnlockPinResult.Success(pin)
    }

    private fun mapRefreshFailure(result: BiometricAuthResult): UnlockPinResult {
        return when (result.type) {
            BiometricAuthResultType.CANCELLED -> UnlockPinResult.Cancelled
            else -> UnlockPinResult.Failed(result.errorMessage)
        }
    }
}

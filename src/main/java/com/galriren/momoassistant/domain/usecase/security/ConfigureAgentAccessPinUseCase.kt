/*
 * Stores a salted hash of a new agent access code after checking that it differs from every Mobile
 * Money PIN held in the vault for active wallets. For each encrypted PIN, matchesTransactionPin
 * gets a decrypting cipher, asks for biometric approval on host, decrypts the PIN and compares it
 * in constant time; the first match ends the search. A refused authentication comes back as Failed
 * with its own message, other errors as a generic Failed, and cancellation is rethrown. The
 * caller's pin array is wiped in finally on every path, so it holds nothing afterwards.
 */
package com.galriren.momoassistant.domain.usecase.security

import android.security.keystore.UserNotAuthenticatedException
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.security.AgentPinHasher
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.core.security.PinCipherProvider
import com.galriren.momoassistant.core.security.SecurePinEraser
import com.galriren.momoassistant.domain.model.security.BiometricAuthResult
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.model.security.ConfigureAgentAccessPinResult
import com.galriren.momoassistant.domain.model.security.EncryptedPin
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import kotlinx.coroutines.flow.first
import kotlin.coroutines.cancellation.CancellationException

/**
 * Configure le code d'accès agent (hash salé). Refuse un code identique à l'un des PINs
 * Mobile Money enregistrés, déchiffrés après authentification biométrique sur [host].
 * Le PIN reçu est effacé à chaque sortie.
 */
class ConfigureAgentAccessPinUseCase(
    private val agentAccessPinRepository: AgentAccessPinRepository,
    private val pinVaultRepository: PinVaultRepository,
    private val activeWalletRepository: ActiveWalletProfileRepository,
    private val pinCipherProvider: PinCipherProvider,
    private val biometricAuthenticator: BiometricAuthenticator,
) {
    suspend operator fun invoke(host: FragmentActivity?, userId: Long, pin: CharArray): ConfigureAgentAccessPinResult = try {
        // Only the current emission of active wallets is used, and wallets with no vault entry are
        // dropped.
        val stored = activeWalletRepository.getActiveWallets().first()
            .mapNotNull { pinVaultRepository.get(it.id) }
        when {
            // With stored PINs but no host, the check cannot run, so the code is refused. With no
            // stored PINs, host may be null and the code is saved directly. This branch also
            // ensures host is non-null whenever the next branch evaluates it.
            stored.isNotEmpty() && host == null ->
                ConfigureAgentAccessPinResult.Failed("Authentification biométrique indisponible : impossible de vérifier le code d'accès.")
            stored.any { matchesTransactionPin(host!!, it, pin) } ->
                ConfigureAgentAccessPinResult.CollidesWithTransactionPin
            else -> {
                // A fresh salt on each save means the same code hashes differently for different
                // users.
                val salt = AgentPinHasher.newSalt()
                agentAccessPinRepository.save(userId, AgentPinHasher.hash(pin, salt), salt)
                ConfigureAgentAccessPinResult.Success
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into a Failed result.
        throw e
    } catch (e: AuthenticationAbortedException) {
        ConfigureAgentAccessPinResult.Failed(e.message)
    } catch (e: Exception) {
        ConfigureAgentAccessPinResult.Failed("Configuration du code d'accès impossible.")
    } finally {
        SecurePinEraser.wipe(pin)
    }

    /** Déchiffre le PIN Mobile Money (gateway : confirmation d'identité ; legacy : CryptoObject) et le compare. */
    private suspend fun matchesTransactionPin(host: FragmentActivity, encrypted: EncryptedPin, pin: CharArray): Boolean {
        // UserNotAuthenticatedException means the key needs a recent identity confirmation; null
        // routes to that path below.
        val cipher = try {
            pinCipherProvider.createDecryptCipher(encrypted.iv)
        } catch (e: UserNotAuthenticatedException) {
            null
        }
        val transactionPin = if (cipher == null) {
            requireSuccess(biometricAuthenticator.confirmIdentity(host, TITLE, SUBTITLE))
            // After confirmation a new cipher is requested, because the first attempt threw before
            // returning one.
            pinCipherProvider.decrypt(pinCipherProvider.createDecryptCipher(encrypted.iv), encrypted)
        } else {
            val result = biometricAuthenticator.authenticate(host, cipher, TITLE, SUBTITLE)
            requireSuccess(result)
            // authenticate succeeded but returned no cipher, which is treated like an aborted
            // authentication.
            val authCipher = result.authenticatedCipher ?: throw AuthenticationAbortedException("Cipher authentifié manquant")
            pinCipherProvider.decrypt(authCipher, encrypted)
        }
        return try {
            constantTimeEquals(transactionPin, pin)
        } finally {
            // The decrypted PIN is wiped even if the comparison throws.
            SecurePinEraser.wipe(transactionPin)
        }
    }

    private fun requireSuccess(result: BiometricAuthResult) {
        if (result.type != BiometricAuthResultType.SUCCESS) {
            throw AuthenticationAbortedException(result.errorMessage ?: "Authentification annulée")
        }
    }

    /**
     * Scans up to the longer length, pads the shorter array with NUL, and ORs every per-char XOR
     * into diff, which starts as the XOR of the sizes. Example: "12" against "123" starts with 2
     * xor 3 = 1, so diff can never return to 0. Run time depends on the lengths, not on where the
     * first difference lies.
     */
    private fun constantTimeEquals(a: CharArray, b: CharArray): Boolean {
        var diff = a.size xor b.size
        for (i in 0 until maxOf(a.size, b.size)) {
            diff = diff or ((a.getOrElse(i) { '\u0000' }.code) xor (b.getOrElse(i) { '\u0000' }.code))
        }
        return diff == 0
    }

    /**
     * Carries a user-facing reason from a failed or cancelled authentication up to invoke, which
     * reports its message.
     */
    private class AuthenticationAbortedException(message: String) : Exception(message)

    private companion object {
        const val TITLE = "Vérifier le code d'accès"
        const val SUBTITLE = "Le code d'accès doit être différent du PIN Mobile Money"
    }
}

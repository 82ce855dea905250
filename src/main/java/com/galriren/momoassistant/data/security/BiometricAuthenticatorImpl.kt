/*
 * Turns the androidx BiometricPrompt, shown on a host activity, into a single suspended result.
 * authenticate binds a Keystore Cipher through a CryptoObject, so a success hands that cipher back
 * unlocked. confirmIdentity only checks user presence, by biometrics or device credential, and
 * uses no crypto. Both go through prompt, which switches to the main thread and resumes once, on
 * success or on a terminal error. It also dismisses the dialog if the caller's coroutine is
 * cancelled. availability reports what strong biometrics or a secure lock screen allow, without
 * showing anything.
 */
package com.galriren.momoassistant.data.security

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.domain.model.security.BiometricAuthResult
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.model.security.BiometricAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import javax.crypto.Cipher
import kotlin.coroutines.resume

/** BiometricPrompt d'androidx sur l'activité hôte (thread principal), résultat rendu en suspension. */
class BiometricAuthenticatorImpl(
    private val context: Context,
) : BiometricAuthenticator {

    override suspend fun authenticate(
        host: FragmentActivity,
        cipher: Cipher,
        title: String,
        subtitle: String,
    ): BiometricAuthResult {
        // Only BIOMETRIC_STRONG is allowed, which a CryptoObject requires. Without
        // DEVICE_CREDENTIAL, androidx requires a negative button, hence NEGATIVE_TEXT.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .setNegativeButtonText(NEGATIVE_TEXT)
            .build()
        // On SUCCESS the result carries the callback's CryptoObject cipher; callers should run
        // doFinal only with that cipher.
        return prompt(host, info, BiometricPrompt.CryptoObject(cipher))
    }

    override suspend fun confirmIdentity(host: FragmentActivity, title: String, subtitle: String?): BiometricAuthResult {
        // Biométrie forte + code de l'appareil n'est accepté qu'à partir d'Android 11.
        val authenticators = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        } else {
            BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        }
        // No negative button is set because DEVICE_CREDENTIAL is allowed: androidx supplies the
        // credential fallback and rejects a negative text in that case.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .apply { if (subtitle != null) setSubtitle(subtitle) }
            .setAllowedAuthenticators(authenticators)
            .build()
        // A null crypto makes prompt call the plain authenticate overload, so authenticatedCipher
        // is null on success.
        return prompt(host, info, null)
    }

    override fun availability(): BiometricAvailability {
        // True when a PIN, pattern or password protects the device; a missing KeyguardManager
        // counts as not secure.
        val deviceSecure = context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
        // Only the strong class is probed, matching authenticate, so AVAILABLE means strong
        // biometrics are usable right now.
        return when (BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricAvailability.AVAILABLE
            // Example: no sensor but a lock PIN set gives DEVICE_CREDENTIAL_ONLY, so
            // confirmIdentity can still run; with no lock screen at all the result is NO_HARDWARE.
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                if (deviceSecure) BiometricAvailability.DEVICE_CREDENTIAL_ONLY else BiometricAvailability.NO_HARDWARE
            // A temporarily unavailable sensor is reported as such, even when a device credential
            // exists.
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricAvailability.HARDWARE_UNAVAILABLE
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                if (deviceSecure) BiometricAvailability.DEVICE_CREDENTIAL_ONLY else BiometricAvailability.NONE_ENROLLED
            else -> BiometricAvailability.UNSUPPORTED
        }
    }

    /**
     * BiometricPrompt must be built and driven on the main thread, so the whole block switches to
     * Dispatchers.Main whatever dispatcher the caller uses.
     */
    private suspend fun prompt(
        host: FragmentActivity,
        info: BiometricPrompt.PromptInfo,
        crypto: BiometricPrompt.CryptoObject?,
    ): BiometricAuthResult = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A callback can arrive after the continuation was cancelled, and resuming it
                    // again would throw, hence the isActive check.
                    if (cont.isActive) {
                        cont.resume(
                            BiometricAuthResult(
                                type = BiometricAuthResultType.SUCCESS,
                                authenticatedCipher = result.cryptoObject?.cipher,
                            ),
                        )
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (!cont.isActive) return
                    // User cancel, the negative button and a system cancel (including the one
                    // triggered by invokeOnCancellation) map to CANCELLED. Lockout, no enrolment
                    // and every other code become ERROR, carrying the system message.
                    val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_CANCELED
                    cont.resume(
                        if (cancelled) BiometricAuthResult(BiometricAuthResultType.CANCELLED, errString.toString())
                        else BiometricAuthResult(BiometricAuthResultType.ERROR, errString.toString()),
                    )
                }
                // onAuthenticationFailed : l'invite reste ouverte pour un nouvel essai.
            }
            // The main executor delivers the callbacks on the UI thread, the same thread this
            // block runs on.
            val prompt = BiometricPrompt(host, ContextCompat.getMainExecutor(host), callback)
            if (crypto != null) prompt.authenticate(info, crypto) else prompt.authenticate(info)
            // Cancelling the waiting coroutine dismisses the dialog. The ERROR_CANCELED callback
            // that follows finds the continuation inactive and is ignored.
            cont.invokeOnCancellation { prompt.cancelAuthentication() }
        }
    }

    private companion object {
        /**
         * Label of the negative button required in authenticate; pressing it gives
         * ERROR_NEGATIVE_BUTTON, hence CANCELLED.
         */
        const val NEGATIVE_TEXT = "Annuler"
    }
}

package com.galriren.momoassistant.core.security

import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.domain.model.security.BiometricAuthResult
import com.galriren.momoassistant.domain.model.security.BiometricAvailability
import javax.crypto.Cipher

/** Invite biométrique (BiometricPrompt) sur l'activité hôte. */
interface BiometricAuthenticator {
    /** Authentifie avec [cipher] en CryptoObject ; en cas de succès, le cipher authentifié est rendu. */
    suspend fun authenticate(host: FragmentActivity, cipher: Cipher, title: String, subtitle: String): BiometricAuthResult

    /** Confirmation d'identité sans chiffrement (biométrie ou verrouillage de l'appareil). */
    suspend fun confirmIdentity(host: FragmentActivity, title: String, subtitle: String? = null): BiometricAuthResult

    /** Disponibilité de la biométrie sur l'appareil. */
    fun availability(): BiometricAvailability
}

/*
 * Picks the Keystore alias from the gateway-migration flag and returns the AES key under it,
 * generating the key on first use. The legacy alias gets a key that needs strong biometrics for
 * each use. The gateway alias gets a key usable for a short window after strong biometrics or
 * device credential. The alias is read on every call, so once isMigrated turns true both
 * getOrCreateKey and deleteKey act on the gateway alias.
 */
package com.galriren.momoassistant.data.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.galriren.momoassistant.core.security.KeystoreKeyProvider
import com.galriren.momoassistant.domain.repository.security.GatewayMigrationStore
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Clé AES-256 de l'Android Keystore protégeant les PINs de transaction, soumise à
 * l'authentification et invalidée par un nouvel enrôlement biométrique.
 * Mode legacy : authentification à chaque usage (CryptoObject). Mode gateway (après migration) :
 * alias distinct, fenêtre d'authentification limitée dans le temps (biométrie forte ou code).
 */
class KeystoreKeyProviderImpl(
    private val gatewayMigrationStore: GatewayMigrationStore,
) : KeystoreKeyProvider {

    private fun currentAlias(): String =
        if (gatewayMigrationStore.isMigrated()) GATEWAY_ALIAS else LEGACY_ALIAS

    /**
     * AndroidKeyStore must be loaded with null before any read; a fresh instance is built on each
     * call.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    override fun getOrCreateKey(): SecretKey {
        // getKey returns null when no entry exists, so generation runs only on first use of an
        // alias or after deleteKey.
        val alias = currentAlias()
        (keyStore().getKey(alias, null) as? SecretKey)?.let { return it }
        // 256-bit AES-GCM with no padding, requiring user authentication. A new biometric
        // enrolment permanently invalidates the key, so ciphers built from it fail to initialise
        // until a new key is generated.
        val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        val gateway = alias == GATEWAY_ALIAS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (gateway) {
                builder.setUserAuthenticationParameters(
                    GATEWAY_AUTH_WINDOW_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                )
            } else {
                // A timeout of 0 means each use needs its own strong-biometric authentication,
                // bound to the operation through a CryptoObject.
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            }
        } else {
            // Before Android 11, -1 selects per-use authentication; a positive duration allows use
            // for that many seconds after any device unlock or authentication.
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(if (gateway) GATEWAY_AUTH_WINDOW_SECONDS else -1)
        }
        // The key is generated inside the Keystore, and only a handle to it is returned.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(builder.build())
            generateKey()
        }
    }

    override fun deleteKey() {
        val store = keyStore()
        val alias = currentAlias()
        // The containsAlias check makes deleteKey a no-op when the current alias has no key.
        if (store.containsAlias(alias)) store.deleteEntry(alias)
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val LEGACY_ALIAS = "momo_pin_key"
        const val GATEWAY_ALIAS = "momo_pin_gateway_key"
        /**
         * Seconds after authentication during which the gateway key can be used without a new
         * prompt.
         */
        const val GATEWAY_AUTH_WINDOW_SECONDS = 30
    }
}

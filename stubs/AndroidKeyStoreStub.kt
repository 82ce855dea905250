// Stand-in for the Android Keystore (JCA provider "AndroidKeyStore"), which Robolectric lacks.
// Software AES keys kept in memory; used by EncryptedSharedPreferences/MasterKey and the PIN
// cipher. Installed by tests and the start command only, never by the app.
package com.galriren.momoassistant.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()
    private val invalidated = ConcurrentHashMap.newKeySet<String>()

    /** Replaces any provider named "AndroidKeyStore" with this stand-in. */
    @JvmStatic
    fun install() {
        if (Security.getProvider(NAME) is StubProvider) return
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    /** Forgets every key (fresh device). */
    @JvmStatic
    fun reset() {
        keys.clear()
        invalidated.clear()
    }

    /** Makes [alias] unreadable, as after a new biometric enrolment, until it is deleted. */
    @JvmStatic
    fun invalidate(alias: String) {
        invalidated += alias
    }

    @JvmStatic
    fun aliases(): Set<String> = keys.keys.toSet()

    private class StubProvider : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
        init {
            put("KeyStore.$NAME", StubKeyStore::class.java.name)
            put("KeyGenerator.AES", StubAesKeyGenerator::class.java.name)
        }
    }

    class StubKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? {
            if (alias in invalidated) throw UnrecoverableKeyException("Key permanently invalidated: $alias")
            // Unlike the Android Keystore, whose secret keys return null from getEncoded, this
            // gives back the plain SecretKeySpec, with its key bytes readable.
            return keys[alias]
        }
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        /**
         * Gives the current time on every call, whereas the Android Keystore reports the date the
         * key was created.
         */
        override fun engineGetCreationDate(alias: String?): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
            invalidated.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class StubAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
            if (random != null) this.random = random
        }

        /**
         * Only keystoreAlias and keySize are read from the spec. Purposes, block modes, paddings
         * and user-authentication settings are ignored, and the Android Keystore would enforce
         * them when the key is used.
         */
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Not initialised")
            val bits = if (s.keySize > 0) s.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            keys[s.keystoreAlias] = key
            invalidated.remove(s.keystoreAlias)
            return key
        }
    }
}

/**
 * Installs the stand-in in each Robolectric sandbox before the application is created
 * (TgaMomoApplication.onCreate already opens EncryptedSharedPreferences). Registered through
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
class AndroidKeyStoreStubPlugin : org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreStub.install()
        AndroidKeyStoreStub.reset() // each test starts with fresh app data, so with no keys
    }
}

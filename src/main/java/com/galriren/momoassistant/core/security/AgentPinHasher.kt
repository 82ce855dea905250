package com.galriren.momoassistant.core.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hachage salé du code d'accès agent (PBKDF2-HMAC-SHA256). Ne modifie jamais le PIN reçu :
 * l'appelant l'efface lui-même.
 */
object AgentPinHasher {
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    private const val SALT_BYTES = 16

    fun newSalt(): ByteArray = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }

    fun hash(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** Comparaison en temps constant du hash recalculé avec le hash stocké. */
    fun matches(pin: CharArray, salt: ByteArray, hash: ByteArray): Boolean =
        MessageDigest.isEqual(hash(pin, salt), hash)
}

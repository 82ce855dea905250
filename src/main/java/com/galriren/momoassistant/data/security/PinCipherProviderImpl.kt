/*
 * Builds AES/GCM ciphers from the Keystore key and converts a PIN between a CharArray and an
 * EncryptedPin. The encrypt cipher chooses its own IV at init, and that IV is stored with the
 * ciphertext. Decrypting needs a cipher built from that same IV through createDecryptCipher. The
 * intermediate plaintext bytes and chars are zeroed in finally blocks, even when doFinal throws.
 */
package com.galriren.momoassistant.data.security

import com.galriren.momoassistant.core.security.KeystoreKeyProvider
import com.galriren.momoassistant.core.security.PinCipherProvider
import com.galriren.momoassistant.domain.model.security.EncryptedPin
import java.nio.ByteBuffer
import java.nio.CharBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM/NoPadding avec la clé Keystore ; les octets intermédiaires sont effacés. */
class PinCipherProviderImpl(
    private val keystoreKeyProvider: KeystoreKeyProvider,
) : PinCipherProvider {

    override fun createEncryptCipher(): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, keystoreKeyProvider.getOrCreateKey()) }

    override fun createDecryptCipher(iv: ByteArray): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            // With a 128-bit tag, a wrong IV, a different key or an altered ciphertext makes
            // doFinal throw AEADBadTagException rather than return garbage.
            init(Cipher.DECRYPT_MODE, keystoreKeyProvider.getOrCreateKey(), GCMParameterSpec(TAG_BITS, iv))
        }

    override fun encrypt(cipher: Cipher, pin: CharArray): EncryptedPin {
        // Encoding through a CharBuffer never builds a String from the PIN; "1234" becomes 4 UTF-8
        // bytes.
        val buffer = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(pin))
        val plain = ByteArray(buffer.remaining()).also { buffer.get(it) }
        return try {
            // cipher.iv returns the IV that the cipher generated when it was initialised for
            // encryption.
            EncryptedPin(ciphertext = cipher.doFinal(plain), iv = cipher.iv)
        } finally {
            plain.fill(0)
            // The encoder's backing array can be longer than plain, so it is zeroed on its own.
            if (buffer.hasArray()) buffer.array().fill(0)
        }
    }

    override fun decrypt(cipher: Cipher, encryptedPin: EncryptedPin): CharArray {
        val plain = cipher.doFinal(encryptedPin.ciphertext)
        val chars = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain))
        return try {
            CharArray(chars.remaining()).also { chars.get(it) }
        } finally {
            plain.fill(0)
            // Same for the decoder's char buffer; the returned CharArray is left for the caller to
            // clear.
            if (chars.hasArray()) chars.array().fill('\u0000')
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
    }
}

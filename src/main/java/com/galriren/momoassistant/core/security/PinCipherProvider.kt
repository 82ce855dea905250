package com.galriren.momoassistant.core.security

import com.galriren.momoassistant.domain.model.security.EncryptedPin
import javax.crypto.Cipher

/** Chiffrement AES/GCM des PINs de transaction avec la clé Keystore. */
interface PinCipherProvider {
    fun createEncryptCipher(): Cipher
    fun createDecryptCipher(iv: ByteArray): Cipher
    fun encrypt(cipher: Cipher, pin: CharArray): EncryptedPin
    /** Le tableau rendu doit être effacé par l'appelant. */
    fun decrypt(cipher: Cipher, encryptedPin: EncryptedPin): CharArray
}

package com.galriren.momoassistant.domain.model.security

/** PIN chiffré (AES/GCM) et son vecteur d'initialisation. */
data class EncryptedPin(
    val ciphertext: ByteArray,
    val iv: ByteArray,
) {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncryptedPin) return false
        return ciphertext.contentEquals(other.ciphertext) && iv.contentEquals(other.iv)
    }

    override fun hashCode(): Int = 31 * ciphertext.contentHashCode() + iv.contentHashCode()
}

package com.galriren.momoassistant.domain.model.security

import javax.crypto.Cipher

/** Result контракт для biometric authentication flows. */
data class BiometricAuthResult(
    val type: BiometricAuthResultType,
    val errorMessage: String? = null,
    val authenticatedCipher: Cipher? = null,
    val keyInvalidated: Boolean = false
)

package com.galriren.momoassistant.domain.model.security

import javax.crypto.Cipher

/** Issue d'une authentification biométrique. */
data class BiometricAuthResult(
    val type: BiometricAuthResultType,
    val errorMessage: String? = null,
    val authenticatedCipher: Cipher? = null,
    val keyInvalidated: Boolean = false
)

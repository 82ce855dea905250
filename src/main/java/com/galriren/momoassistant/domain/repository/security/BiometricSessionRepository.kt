package com.galriren.momoassistant.domain.repository.security

/** Session biométrique : une invalidation impose une confirmation d'identité au prochain déverrouillage. */
interface BiometricSessionRepository {
    fun invalidate()
    /** Rend l'invalidation en attente et la consomme. */
    fun consumeInvalidation(): Boolean
    fun recordSuccessfulAuthentication()
}

package com.galriren.momoassistant.data.repository.security

import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository

/** Session biométrique en mémoire (thread-safe). */
class BiometricSessionRepositoryImpl : BiometricSessionRepository {
    private var pendingInvalidation = false
    private var lastSuccessAt: Long? = null

    @Synchronized
    override fun invalidate() {
        pendingInvalidation = true
        lastSuccessAt = null
    }

    @Synchronized
    override fun consumeInvalidation(): Boolean {
        val pending = pendingInvalidation
        pendingInvalidation = false
        return pending
    }

    @Synchronized
    override fun recordSuccessfulAuthentication() {
        lastSuccessAt = System.currentTimeMillis()
        pendingInvalidation = false
    }
}

/*
 * Counters that live only as long as the process; the atomics allow increments from any thread
 * without locking.
 */
package com.galriren.momoassistant.core.security.audit

import java.util.concurrent.atomic.AtomicLong

/** Compteurs de sécurité en mémoire (déverrouillages, invalidations de clé). */
class SecurityMetricsCollector {
    val unlockAttempts = AtomicLong()
    val unlockSuccesses = AtomicLong()
    val unlockFailures = AtomicLong()
    val keystoreInvalidations = AtomicLong()

    /**
     * Each attempt increments the total and exactly one of successes or failures, so through this
     * method attempts equal successes plus failures.
     */
    fun recordUnlockAttempt(success: Boolean) {
        unlockAttempts.incrementAndGet()
        (if (success) unlockSuccesses else unlockFailures).incrementAndGet()
    }

    fun recordKeystoreInvalidation() {
        keystoreInvalidations.incrementAndGet()
    }
}

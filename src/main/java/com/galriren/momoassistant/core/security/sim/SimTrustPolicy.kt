/*
 * Turns a list of SIM threats into a 0–100 score, a trust level and a per-threat blocking flag.
 * The default policy also supplies a swap limit (3) and a time window (24 hours) that a flapping
 * check can use.
 */
package com.galriren.momoassistant.core.security.sim

import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.trust.TrustLevel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

/** Politique de confiance SIM : limite de swaps, score, niveau et menaces bloquantes. */
interface SimTrustPolicy {
    val maxSwaps: Int
    val window: Duration
    fun calculateScore(threats: List<SimThreat>): Int
    fun resolveLevel(score: Int): TrustLevel
    fun isBlocking(threat: SimThreat): Boolean
}

class DefaultSimTrustPolicy : SimTrustPolicy {
    override val maxSwaps: Int = 3
    override val window: Duration = 24.hours

    /**
     * Each threat subtracts its severity weight from 100, and the result is clamped to 0..100. For
     * example, one HIGH (40) plus one LOW (5) gives 55, which resolveLevel maps to LOW.
     */
    override fun calculateScore(threats: List<SimThreat>): Int =
        (100 - threats.sumOf { weight(it.code.severity) }).coerceIn(0, 100)

    override fun resolveLevel(score: Int): TrustLevel = when {
        score >= 80 -> TrustLevel.TRUSTED
        score >= 60 -> TrustLevel.MODERATE
        score >= 30 -> TrustLevel.LOW
        else -> TrustLevel.UNTRUSTED
    }

    /**
     * Compares severities by their enum declaration order, so HIGH and CRITICAL threats block.
     * NUMBER_UNVERIFIED, being LOW, never blocks under this policy.
     */
    override fun isBlocking(threat: SimThreat): Boolean =
        threat.code.severity >= SecuritySeverity.HIGH

    private fun weight(severity: SecuritySeverity): Int = when (severity) {
        SecuritySeverity.LOW -> 5
        SecuritySeverity.MEDIUM -> 15
        SecuritySeverity.HIGH -> 40
        SecuritySeverity.CRITICAL -> 70
    }
}

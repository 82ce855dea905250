package com.galriren.momoassistant.core.security.policy

import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.trust.ThreatSignal
import com.galriren.momoassistant.core.security.trust.TrustLevel

/** Calcul du score (0..100) et du niveau de confiance de l'appareil. */
interface TrustPolicy {
    val version: String
    fun calculateScore(threats: List<ThreatSignal>): Int
    fun resolveLevel(score: Int): TrustLevel
}

/** Politique par défaut : 100 sans menace, moins le poids de chaque menace selon sa gravité. */
class DefaultTrustPolicy : TrustPolicy {
    override val version: String = "1.0.0"

    override fun calculateScore(threats: List<ThreatSignal>): Int =
        (100 - threats.sumOf { weight(it.severity) }).coerceIn(0, 100)

    override fun resolveLevel(score: Int): TrustLevel = when {
        score >= 80 -> TrustLevel.TRUSTED
        score >= 60 -> TrustLevel.MODERATE
        score >= 30 -> TrustLevel.LOW
        else -> TrustLevel.UNTRUSTED
    }

    private fun weight(severity: SecuritySeverity): Int = when (severity) {
        SecuritySeverity.LOW -> 5
        SecuritySeverity.MEDIUM -> 15
        SecuritySeverity.HIGH -> 30
        SecuritySeverity.CRITICAL -> 60
    }
}

package com.galriren.momoassistant.core.security.policy

import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.trust.DeviceTrustReport
import com.galriren.momoassistant.core.security.trust.TrustLevel

/** Décide si l'exécution runtime est permise au vu d'un rapport de confiance de l'appareil. */
interface RuntimeTrustPolicy {
    fun decide(report: DeviceTrustReport): RestrictionDecision
}

/** Bloque au niveau le plus bas et sur toute menace critique ; autorise sinon. */
class DefaultRuntimeTrustPolicy : RuntimeTrustPolicy {
    override fun decide(report: DeviceTrustReport): RestrictionDecision {
        val critical = report.activeThreats.filter { it.severity == SecuritySeverity.CRITICAL }
        return when {
            critical.isNotEmpty() -> RestrictionDecision.Restricted(
                "Appareil non fiable : ${critical.joinToString { it.code }}",
            )
            report.level == TrustLevel.UNTRUSTED -> RestrictionDecision.Restricted(
                "Niveau de confiance de l'appareil insuffisant (score ${report.score})",
            )
            else -> RestrictionDecision.Allowed
        }
    }
}

package com.galriren.momoassistant.core.security.sim

import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.trust.TrustLevel
import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/** Codes des menaces SIM, avec leur gravité. */
enum class SimThreatCode(val severity: SecuritySeverity) {
    INVALID_IDENTITY(SecuritySeverity.HIGH),
    UNCERTIFIED(SecuritySeverity.HIGH),
    SIM_SWAP(SecuritySeverity.CRITICAL),
    FLAPPING(SecuritySeverity.CRITICAL),
    UNSUPPORTED_OPERATOR(SecuritySeverity.HIGH),
    UNSUPPORTED_COUNTRY(SecuritySeverity.HIGH),
    NUMBER_UNVERIFIED(SecuritySeverity.LOW),
}

/**
 * Menace relevée sur la SIM d'un emplacement logique. [simId] est l'identifiant de la SIM de
 * confiance concernée s'il est connu ; [previous]/[current] l'ancienne et la nouvelle valeur
 * observées (identité lors d'un swap, statut de certification).
 */
data class SimThreat(
    val code: SimThreatCode,
    val logicalSlot: Int,
    val simId: String? = null,
    val previous: String? = null,
    val current: String? = null,
) {
    fun describe(): String = "${code.name} (emplacement ${logicalSlot + 1})"
}

/** Rapport de confiance des SIMs présentes. */
data class SimTrustReport(
    val sims: List<SimCardInfo>,
    val threats: List<SimThreat>,
    val blockingThreats: List<SimThreat>,
    val score: Int,
    val level: TrustLevel,
    val timestamp: Long,
)

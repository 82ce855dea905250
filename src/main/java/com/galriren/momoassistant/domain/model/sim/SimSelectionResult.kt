package com.galriren.momoassistant.domain.model.sim

/** Résultat de la lecture des cartes SIM du téléphone. */
sealed class SimSelectionResult {
    data class Available(val simCards: List<SimCardInfo>) : SimSelectionResult()
    object PermissionDenied : SimSelectionResult()
    object NoSimDetected : SimSelectionResult()
}

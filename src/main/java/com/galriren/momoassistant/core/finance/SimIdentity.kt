package com.galriren.momoassistant.core.finance

/**
 * Clé canonique d'une SIM pour les réservations, les enregistrements d'exécution, les
 * instantanés de solde et les états de portefeuille : "SIM<slot+1>-<subscriptionId>",
 * "?" pour une partie inconnue (ex. "SIM1-3", "SIM?-?").
 */
object SimIdentity {
    fun of(slotIndex: Int?, subscriptionId: Int?): String =
        "SIM${slotIndex?.plus(1) ?: "?"}-${subscriptionId ?: "?"}"
}

package com.galriren.momoassistant.domain.model

/**
 * Configuration d'un portefeuille mobile money (pays + opérateur) à laquelle sont rattachés
 * flows, PINs, liaisons SIM et réservations.
 */
data class NetworkProfile(
    val id: Long = 0,
    val name: String,
    val country: Country,
    val operatorLabel: String,
    /** Code fournisseur du backend (jobs runtime). */
    val providerCode: String? = null,
    val isEnabled: Boolean = true
)

/**
 * Opérateur nommé par [NetworkProfile.operatorLabel] : son nom d'enum (casse ignorée), ou le
 * début de son libellé ("Celtiis" → CELTIS, "Moov" → MOOV). Null si aucun.
 */
fun NetworkProfile.matchedOperator(): Operator? =
    Operator.entries.firstOrNull { it.name.equals(operatorLabel, ignoreCase = true) }
        ?: Operator.entries.firstOrNull {
            operatorLabel.isNotBlank() && it.label.startsWith(operatorLabel, ignoreCase = true)
        }

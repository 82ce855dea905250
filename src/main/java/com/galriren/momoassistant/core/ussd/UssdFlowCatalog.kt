package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdProvider

/**
 * Catalogue des séquences USSD d'un couple (pays, opérateur).
 */
interface UssdFlowCatalog {
    val provider: UssdProvider

    /** Séquence ordonnée pour le type de la transaction ; null si ce type n'a pas de flow. */
    fun getFlow(transaction: Transaction): UssdFlow?
}

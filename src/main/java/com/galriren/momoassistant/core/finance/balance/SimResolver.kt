package com.galriren.momoassistant.core.finance.balance

/** Clé SIM canonique (celle de SimIdentity.of) à partir de ce que porte une lecture. */
interface SimResolver {
    /** Null quand la SIM ne peut pas être déterminée. */
    fun resolveSimId(simId: String?, subscriptionId: Int?): String?
}

package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdFlowCatalog
import com.galriren.momoassistant.core.ussd.UssdFlowOverrideCache
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.ussd.UssdFlow

/**
 * Catalogue de base dont chaque flux peut être remplacé par l'ajustement de l'utilisateur
 * pour le profil et le type de la transaction.
 */
class UserOverridableUssdFlowCatalog(
    private val base: UssdFlowCatalog,
    private val overrideCache: UssdFlowOverrideCache,
) : UssdFlowCatalog {
    override val provider = base.provider

    override fun getFlow(transaction: Transaction): UssdFlow? =
        overrideCache.overrideFor(transaction.networkProfileId, transaction.transactionType)
            ?: base.getFlow(transaction)
}

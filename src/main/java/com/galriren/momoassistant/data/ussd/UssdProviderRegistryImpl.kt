package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdFlowCatalog
import com.galriren.momoassistant.core.ussd.UssdFlowOverrideCache
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdProvider

/**
 * Premier catalogue du pays du profil dont la hotline correspond à son opérateur.
 * Sans catalogue (ex. Telecel), un catalogue vide du profil reste ajustable par l'utilisateur :
 * seuls ses flux ajustés existent.
 */
class UssdProviderRegistryImpl(
    private val catalogs: List<UssdFlowCatalog>,
    private val overrideCache: UssdFlowOverrideCache,
) : UssdProviderRegistry {

    override fun getCatalog(profile: NetworkProfile): UssdFlowCatalog =
        catalogs.firstOrNull {
            it.provider.country == profile.country && profile.matchesOperatorKey(it.provider.hotline)
        } ?: UserOverridableUssdFlowCatalog(EmptyFlowCatalog(profile), overrideCache)

    private class EmptyFlowCatalog(profile: NetworkProfile) : UssdFlowCatalog {
        override val provider = UssdProvider(profile.country, profile.operatorLabel, baseCode = "")

        override fun getFlow(transaction: Transaction): UssdFlow? = null
    }
}

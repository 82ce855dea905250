package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.domain.model.NetworkProfile

/**
 * Choisit le catalogue USSD d'un profil de portefeuille. Répond toujours.
 */
interface UssdProviderRegistry {
    fun getCatalog(profile: NetworkProfile): UssdFlowCatalog
}

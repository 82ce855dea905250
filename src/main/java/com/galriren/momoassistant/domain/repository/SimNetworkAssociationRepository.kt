package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import kotlinx.coroutines.flow.Flow

/**
 * Liens slot SIM ↔ profil réseau.
 */
interface SimNetworkAssociationRepository {
    fun getAll(): Flow<List<SimNetworkAssociation>>
    /** Remplace le lien existant du même slot. */
    suspend fun save(association: SimNetworkAssociation)
}

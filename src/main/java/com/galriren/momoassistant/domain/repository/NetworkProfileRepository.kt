package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.NetworkProfile
import kotlinx.coroutines.flow.Flow

/**
 * Profils réseau (wallets opérateur) configurés par l'agent.
 */
interface NetworkProfileRepository {
    /** Tous les profils, désactivés compris, triés par id. */
    fun getAll(): Flow<List<NetworkProfile>>
    suspend fun getById(id: Long): NetworkProfile?
    /** Profil actif portant ce code fournisseur backend, ou null. */
    suspend fun findByProviderCode(providerCode: String): NetworkProfile?
    suspend fun insert(profile: NetworkProfile): Long
    suspend fun update(profile: NetworkProfile)
}

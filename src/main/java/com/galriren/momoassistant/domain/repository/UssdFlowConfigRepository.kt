package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import kotlinx.coroutines.flow.Flow

/**
 * Séquence USSD ajustée par l'utilisateur pour un profil et un type de transaction.
 */
data class UssdFlowConfig(
    val networkProfileId: Long,
    val transactionType: TransactionType,
    val steps: List<UssdFlowStep>,
    val updatedAt: Long = System.currentTimeMillis(),
)

/**
 * Ajustements utilisateur des flux USSD ; l'absence d'ajustement = flux du catalogue.
 */
interface UssdFlowConfigRepository {
    fun getAll(): Flow<List<UssdFlowConfig>>
    suspend fun get(networkProfileId: Long, transactionType: TransactionType): UssdFlowConfig?
    /** Remplace l'ajustement existant du même couple (profil, type). */
    suspend fun save(config: UssdFlowConfig)
    /** Retour au flux du catalogue. */
    suspend fun delete(networkProfileId: Long, transactionType: TransactionType)
}

package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.ActiveWalletProfile
import kotlinx.coroutines.flow.Flow

/**
 * Un portefeuille par profil actif, avec sa SIM et l'état de son PIN.
 */
interface ActiveWalletProfileRepository {
    fun getActiveWallets(): Flow<List<ActiveWalletProfile>>
}

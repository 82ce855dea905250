package com.galriren.momoassistant.domain.repository.security

import com.galriren.momoassistant.domain.model.security.EncryptedPin
import com.galriren.momoassistant.domain.model.security.PinVaultStatus
import kotlinx.coroutines.flow.Flow

/** Un PIN de transaction chiffré par profil wallet/réseau. */
interface PinVaultRepository {
    suspend fun get(profileId: Long): EncryptedPin?
    /** Profils ayant un PIN enregistré ; ré-émet à chaque enregistrement ou effacement. */
    fun observeProfileIds(): Flow<List<Long>>
    suspend fun save(profileId: Long, encryptedPin: EncryptedPin)
    suspend fun clearAll()
    suspend fun getStatus(profileId: Long): PinVaultStatus
}

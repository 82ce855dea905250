package com.galriren.momoassistant.domain.repository.security

import com.galriren.momoassistant.domain.model.security.EncryptedPin
import com.galriren.momoassistant.domain.model.security.PinVaultStatus

/** Un PIN de transaction chiffré par profil wallet/réseau. */
interface PinVaultRepository {
    suspend fun get(profileId: Long): EncryptedPin?
    suspend fun save(profileId: Long, encryptedPin: EncryptedPin)
    suspend fun clearAll()
    suspend fun getStatus(profileId: Long): PinVaultStatus
}

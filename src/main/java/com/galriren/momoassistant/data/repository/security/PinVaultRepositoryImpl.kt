/*
 * Stores one encrypted PIN per profile id through PinVaultDao and converts between PinVaultEntity
 * rows and the domain EncryptedPin. Reads keep only the ciphertext and the IV. Writes add the
 * current wall-clock time as updatedAt. No state is held here, so status and the observed id list
 * always reflect what the DAO currently returns.
 */
package com.galriren.momoassistant.data.repository.security

import com.galriren.momoassistant.data.local.dao.security.PinVaultDao
import com.galriren.momoassistant.data.local.entity.security.PinVaultEntity
import com.galriren.momoassistant.domain.model.security.EncryptedPin
import com.galriren.momoassistant.domain.model.security.PinVaultStatus
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import kotlinx.coroutines.flow.Flow

class PinVaultRepositoryImpl(
    private val dao: PinVaultDao
) : PinVaultRepository {

    /**
     * A profile without a row yields null, not an error.
     */
    override suspend fun get(profileId: Long): EncryptedPin? =
        dao.get(profileId)?.let { EncryptedPin(ciphertext = it.ciphertext, iv = it.iv) }

    override fun observeProfileIds(): Flow<List<Long>> = dao.observeProfileIds()

    /** Remplace le PIN déjà enregistré pour ce profil. */
    override suspend fun save(profileId: Long, encryptedPin: EncryptedPin) {
        dao.save(
            PinVaultEntity(
                profileId = profileId,
                ciphertext = encryptedPin.ciphertext,
                iv = encryptedPin.iv,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    override suspend fun clearAll() {
        dao.deleteAll()
    }

    /**
     * Status only checks that a row exists for the profile, whatever its ciphertext holds.
     */
    override suspend fun getStatus(profileId: Long): PinVaultStatus =
        if (dao.get(profileId) != null) PinVaultStatus.CONFIGURED else PinVaultStatus.NOT_CONFIGURED
}

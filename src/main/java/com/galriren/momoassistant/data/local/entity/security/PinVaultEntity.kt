/*
 * Room row holding one profile's PIN as ciphertext plus its IV, with equality based on array
 * contents.
 */
package com.galriren.momoassistant.data.local.entity.security

import androidx.room.Entity
import androidx.room.PrimaryKey

/** PIN de transaction chiffré d'un profil wallet/réseau. */
@Entity(tableName = "pin_vault")
data class PinVaultEntity(
    @PrimaryKey val profileId: Long,
    val ciphertext: ByteArray,
    val iv: ByteArray,
    val updatedAt: Long,
) {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PinVaultEntity) return false
        return profileId == other.profileId &&
            ciphertext.contentEquals(other.ciphertext) &&
            iv.contentEquals(other.iv) &&
            updatedAt == other.updatedAt
    }

    /**
     * Uses content hashes for both arrays with the usual 31 multiplier, so entities that are equal
     * under equals get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = profileId.hashCode()
        result = 31 * result + ciphertext.contentHashCode()
        result = 31 * result + iv.contentHashCode()
        result = 31 * result + updatedAt.hashCode()
        return result
    }
}

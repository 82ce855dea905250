package com.galriren.momoassistant.data.repository.security

import com.galriren.momoassistant.data.local.dao.security.DeviceTrustHistoryDao
import com.galriren.momoassistant.data.local.entity.security.DeviceTrustHistoryEntity
import com.galriren.momoassistant.domain.model.security.DeviceTrustHistoryEntry
import com.galriren.momoassistant.domain.model.security.DeviceTrustStatus
import com.galriren.momoassistant.domain.repository.security.DeviceTrustHistoryRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [DeviceTrustHistoryRepository] implementation.
 *
 * Converts entities to domain models for all return values.
 */
class DeviceTrustHistoryRepositoryImpl(
    private val dao: DeviceTrustHistoryDao
) : DeviceTrustHistoryRepository {

    /**
     * The mapping runs on every emission, so each list the DAO emits yields a newly converted
     * list.
     */
    override fun observeHistoryForDevice(deviceIdentifier: String): Flow<List<DeviceTrustHistoryEntry>> =
        dao.observeHistoryForDevice(deviceIdentifier).map { entities ->
            entities.map { it.toDomain() }
        }

    override suspend fun getHistoryForDevice(deviceIdentifier: String): List<DeviceTrustHistoryEntry> =
        dao.getHistoryForDevice(deviceIdentifier).map { it.toDomain() }

    /**
     * The entry's id is passed to the entity unchanged, and the Long returned by the DAO insert is
     * returned as is.
     */
    override suspend fun insert(entry: DeviceTrustHistoryEntry): Long =
        dao.insert(entry.toEntity())

    // ── Mapping ───────────────────────────────────────────────────────────

    private fun DeviceTrustHistoryEntity.toDomain() = DeviceTrustHistoryEntry(
        id = id,
        deviceIdentifier = deviceIdentifier,
        previousStatus = parseStatus(previousStatus),
        newStatus = parseStatus(newStatus),
        reason = reason,
        actor = actor,
        timestamp = timestamp
    )

    /**
     * Storing the enum name pairs with valueOf in parseStatus, so renaming a DeviceTrustStatus
     * constant would make rows stored under the old name unreadable.
     */
    private fun DeviceTrustHistoryEntry.toEntity() = DeviceTrustHistoryEntity(
        id = id,
        deviceIdentifier = deviceIdentifier,
        previousStatus = previousStatus.name,
        newStatus = newStatus.name,
        reason = reason,
        actor = actor,
        timestamp = timestamp
    )

    // Unknown stored values fall back to APPROVED.
    private fun parseStatus(raw: String): DeviceTrustStatus = try {
        // valueOf is case-sensitive and throws for any string that is not an exact constant name,
        // so a lowercase value such as "approved" also reaches the catch.
        DeviceTrustStatus.valueOf(raw)
    } catch (e: Exception) {
        DeviceTrustStatus.APPROVED
    }
}

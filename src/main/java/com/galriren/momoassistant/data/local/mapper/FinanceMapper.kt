/*
 * Maps balance snapshots between Room rows and domain objects in both directions, and funds
 * reservations from rows to domain only. Enum text is read leniently for the balance source, where
 * an unknown name falls back to SMS. It is read strictly for the reservation status.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.core.finance.balance.BalanceSnapshot
import com.galriren.momoassistant.core.finance.balance.BalanceSource
import com.galriren.momoassistant.core.finance.reservation.FundsReservation
import com.galriren.momoassistant.core.finance.reservation.FundsReservationStatus
import com.galriren.momoassistant.data.local.entity.BalanceSnapshotEntity
import com.galriren.momoassistant.data.local.entity.FundsReservationEntity

/** Une source inconnue est lue comme SMS. */
fun BalanceSnapshotEntity.toDomain(): BalanceSnapshot = BalanceSnapshot(
    simId = simId,
    subscriptionId = subscriptionId,
    balance = balance,
    verifiedAtMillis = verifiedAtMillis,
    source = BalanceSource.entries.firstOrNull { it.name == source } ?: BalanceSource.SMS
)

/** Appelé seulement après résolution du simId (WalletBalanceSnapshotStore.saveIfNewer). */
fun BalanceSnapshot.toEntity(): BalanceSnapshotEntity = BalanceSnapshotEntity(
    simId = requireNotNull(simId) { "BalanceSnapshot sans simId" },
    subscriptionId = subscriptionId,
    balance = balance,
    verifiedAtMillis = verifiedAtMillis,
    source = source.name
)

/**
 * valueOf throws IllegalArgumentException when status is not an exact FundsReservationStatus name,
 * for example a lowercase 'active', unlike the fallback used for the balance source.
 */
fun FundsReservationEntity.toDomain(): FundsReservation = FundsReservation(
    id = id,
    reference = reference,
    simId = simId,
    amount = amount,
    status = FundsReservationStatus.valueOf(status),
    createdAtMillis = createdAtMillis,
    transactionId = transactionId,
    updatedAtMillis = updatedAtMillis
)

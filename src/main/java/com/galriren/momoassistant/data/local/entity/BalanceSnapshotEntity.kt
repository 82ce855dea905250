package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Dernier solde vérifié par SIM (une ligne par simId) ; source = nom de BalanceSource.
 */
@Entity(tableName = "balance_snapshots")
data class BalanceSnapshotEntity(
    @PrimaryKey val simId: String,
    val subscriptionId: Int?,
    val balance: Double,
    val verifiedAtMillis: Long,
    val source: String,
)

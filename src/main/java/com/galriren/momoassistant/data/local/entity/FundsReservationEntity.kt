/*
 * Room row for a funds reservation. reference is unique and is the key the DAO updates by, and
 * transactionId starts null until it is linked.
 */
package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Une réservation de fonds par référence ; status : ACTIVE, EXECUTED, RELEASED, EXPIRED.
 */
@Entity(
    tableName = "funds_reservations",
    indices = [Index(value = ["reference"], unique = true), Index("simId"), Index("transactionId")]
)
/**
 * Optional fields come last with defaults, so a new row needs only reference, SIM, amount, status
 * and creation time.
 */
data class FundsReservationEntity(
    val reference: String,
    val simId: String,
    val amount: Double,
    val status: String,
    val createdAtMillis: Long,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val transactionId: Long? = null,
    val updatedAtMillis: Long? = null,
)

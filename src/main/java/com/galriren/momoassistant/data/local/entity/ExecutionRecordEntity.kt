package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Registre append-only des fonds réservés, exécutés et libérés par SIM ; type = nom de
 * ExecutionRecordType.
 */
@Entity(
    tableName = "execution_records",
    indices = [Index("simId"), Index("reference")]
)
data class ExecutionRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val simId: String,
    val type: String,
    val amount: Double,
    val reference: String,
    val timestamp: Long,
)

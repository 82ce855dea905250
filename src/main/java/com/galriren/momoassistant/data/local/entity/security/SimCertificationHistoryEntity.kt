package com.galriren.momoassistant.data.local.entity.security

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Historique des changements de statut de certification d'une SIM. */
@Entity(tableName = "sim_certification_history")
data class SimCertificationHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val simId: String,
    val oldStatus: String?,
    val newStatus: String,
    val source: String?,
    val changedAt: Long,
)

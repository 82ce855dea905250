package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity

/**
 * Ajustement utilisateur d'un flux USSD pour un couple (profil, type) ; stepsJson est la liste
 * d'étapes sérialisée.
 */
@Entity(tableName = "ussd_flow_configs", primaryKeys = ["networkProfileId", "transactionType"])
data class UssdFlowConfigEntity(
    val networkProfileId: Long,
    val transactionType: String,
    val stepsJson: String,
    val updatedAt: Long,
)

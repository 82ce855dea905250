package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Carnet de contacts ; pays, opérateur et type stockés par nom de constante.
 */
@Entity(tableName = "contacts", indices = [Index("phone")])
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String,
    val country: String?,
    val operator: String?,
    val transactionCount: Int,
    val lastTransactionAt: Long?,
    val isFavorite: Boolean,
    val contactType: String,
)

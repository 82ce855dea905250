package com.galriren.momoassistant.domain.model

/**
 * Contrepartie connue. Compteur, date de dernier usage, pays et opérateur sont tenus à jour
 * depuis les transactions.
 */
data class Contact(
    val id: Long = 0,
    val name: String,
    val phone: String,
    val country: Country? = null,
    val operator: Operator? = null,
    val transactionCount: Int = 0,
    val lastTransactionAt: Long? = null,
    val isFavorite: Boolean = false,
    val contactType: ContactType = ContactType.CLIENT
)

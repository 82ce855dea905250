/*
 * Converts contacts between the Room row and the domain model, storing enums by constant name. An
 * unknown country or operator read from the database becomes null and is written back as null.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.ContactEntity
import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator

/**
 * Un pays ou un opérateur inconnu devient null ; un type inconnu redevient CLIENT.
 */
fun ContactEntity.toDomain(): Contact = Contact(
    id = id,
    name = name,
    phone = phone,
    country = Country.entries.firstOrNull { it.name == country },
    operator = Operator.entries.firstOrNull { it.name == operator },
    transactionCount = transactionCount,
    lastTransactionAt = lastTransactionAt,
    isFavorite = isFavorite,
    contactType = ContactType.entries.firstOrNull { it.name == contactType } ?: ContactType.CLIENT
)

/**
 * Writes enum names unchanged; a contact with no operator stores null, and so does one whose
 * stored operator text was unknown when read.
 */
fun Contact.toEntity(): ContactEntity = ContactEntity(
    id = id,
    name = name,
    phone = phone,
    country = country?.name,
    operator = operator?.name,
    transactionCount = transactionCount,
    lastTransactionAt = lastTransactionAt,
    isFavorite = isFavorite,
    contactType = contactType.name
)

package com.galriren.momoassistant.presentation.contacts

import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator

/**
 * Defaults give the first screen state: no query, ALL filter, RECENT sort, sheet hidden and no
 * country, operator or type filter. A null filterContactTypes and an empty set are separate
 * values.
 */
data class ContactsUiState(
    val contacts: List<Contact> = emptyList(),
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val activeFilter: ContactFilter = ContactFilter.ALL,
    val activeSort: ContactSort = ContactSort.RECENT,
    val error: String? = null,
    val showAddSheet: Boolean = false,
    // Filtres dynamiques appliqués
    val filterCountry: Country? = null,
    val filterOperator: Operator? = null,
    // Local contact types used as a UI filter
    val filterContactTypes: Set<ContactType>? = null,
    // Indique si l'utilisateur a choisi de voir tous les contacts malgré les filtres
    val showAllOverride: Boolean = false,
    // Indique si aucun contact ne correspond aux filtres
    val noCompatibleContactsFound: Boolean = false
)

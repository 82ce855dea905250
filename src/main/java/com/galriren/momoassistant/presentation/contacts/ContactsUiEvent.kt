/*
 * Lists the user actions the contacts screen can send, each case carrying only the data its
 * handler needs, such as a query, filter, sort or contact.
 */
package com.galriren.momoassistant.presentation.contacts

import com.galriren.momoassistant.domain.model.Contact

sealed class ContactsUiEvent {
    data object ClearError : ContactsUiEvent()
    data class SearchQueryChanged(val query: String) : ContactsUiEvent()
    data class FilterChanged(val filter: ContactFilter) : ContactsUiEvent()
    data class SortChanged(val sort: ContactSort) : ContactsUiEvent()
    data class ToggleFavorite(val contactId: Long) : ContactsUiEvent()
    data object OpenAddSheet : ContactsUiEvent()
    data object DismissAddSheet : ContactsUiEvent()
    data object ShowAllContacts : ContactsUiEvent()
    /**
     * Unlike ToggleFavorite, which names its contact by id alone, these three cases carry a whole
     * Contact value.
     */
    data class AddContact(val contact: Contact) : ContactsUiEvent()
    data class UpdateContact(val contact: Contact) : ContactsUiEvent()
    data class DeleteContact(val contact: Contact) : ContactsUiEvent()
}

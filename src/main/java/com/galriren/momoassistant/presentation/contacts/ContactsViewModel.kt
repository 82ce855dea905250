package com.galriren.momoassistant.presentation.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Puces de filtre de la liste des contacts. */
enum class ContactFilter { ALL, FAVORITES, CLIENT, AGENT, MERCHANT, MTN, MOOV, TELECEL, CELTIS }

/** Ordres de tri proposés. */
enum class ContactSort { MOST_USED, RECENT, ALPHABETICAL }

/**
 * Carnet de contacts : recherche, filtre et tri sur [ContactRepository.getAll]. Les pré-filtres
 * (pays, opérateur, types) du sélecteur s'appliquent sauf si l'utilisateur demande à tout voir.
 */
class ContactsViewModel(
    private val contactRepository: ContactRepository,
    private val transactionRepository: TransactionRepository,
    preFilterCountry: Country? = null,
    preFilterOperator: Operator? = null,
    allowedTypes: Set<ContactType>? = null,
    val pickerMode: Boolean = false,
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        ContactsUiState(
            isLoading = true,
            filterCountry = preFilterCountry,
            filterOperator = preFilterOperator,
            filterContactTypes = allowedTypes,
        )
    )
    private val allContacts = MutableStateFlow<List<Contact>>(emptyList())
    val uiState: StateFlow<ContactsUiState> = _uiState.asStateFlow()

    init {
        combine(contactRepository.getAll(), _uiState) { contacts, _ -> contacts }
            .onEach { contacts -> allContacts.value = contacts; refresh() }
            .launchIn(viewModelScope)
    }

    /** Recalcule la liste visible à partir de tous les contacts et des critères courants. */
    private fun refresh() {
        val state = _uiState.value
        val contacts = allContacts.value
        val preFiltered = if (state.showAllOverride) contacts else contacts.filter { c ->
            (state.filterCountry == null || c.country == state.filterCountry) &&
                (state.filterOperator == null || c.operator == state.filterOperator) &&
                (state.filterContactTypes == null || c.contactType in state.filterContactTypes)
        }
        val query = state.searchQuery.trim()
        val visible = preFiltered
            .filter { c -> query.isEmpty() || c.name.contains(query, ignoreCase = true) || c.phone.contains(query) }
            .filter { c ->
                when (state.activeFilter) {
                    ContactFilter.ALL -> true
                    ContactFilter.FAVORITES -> c.isFavorite
                    ContactFilter.CLIENT -> c.contactType == ContactType.CLIENT
                    ContactFilter.AGENT -> c.contactType == ContactType.AGENT
                    ContactFilter.MERCHANT -> c.contactType == ContactType.MERCHANT
                    ContactFilter.MTN -> c.operator == Operator.MTN
                    ContactFilter.MOOV -> c.operator == Operator.MOOV
                    ContactFilter.TELECEL -> c.operator == Operator.TELECEL
                    ContactFilter.CELTIS -> c.operator == Operator.CELTIS
                }
            }
            .let { list ->
                when (state.activeSort) {
                    ContactSort.MOST_USED -> list.sortedByDescending { it.transactionCount }
                    ContactSort.RECENT -> list.sortedByDescending { it.lastTransactionAt ?: 0L }
                    ContactSort.ALPHABETICAL -> list.sortedBy { it.name.lowercase() }
                }
            }
        val next = state.copy(
            contacts = visible,
            isLoading = false,
            noCompatibleContactsFound = !state.showAllOverride && contacts.isNotEmpty() && preFiltered.isEmpty(),
        )
        if (next != state) _uiState.value = next
    }

    fun onEvent(event: ContactsUiEvent) {
        when (event) {
            ContactsUiEvent.ClearError -> _uiState.update { it.copy(error = null) }
            is ContactsUiEvent.SearchQueryChanged -> _uiState.update { it.copy(searchQuery = event.query) }
            is ContactsUiEvent.FilterChanged -> _uiState.update { it.copy(activeFilter = event.filter) }
            is ContactsUiEvent.SortChanged -> _uiState.update { it.copy(activeSort = event.sort) }
            ContactsUiEvent.OpenAddSheet -> _uiState.update { it.copy(showAddSheet = true) }
            ContactsUiEvent.DismissAddSheet -> _uiState.update { it.copy(showAddSheet = false) }
            ContactsUiEvent.ShowAllContacts -> _uiState.update { it.copy(showAllOverride = true) }
            is ContactsUiEvent.ToggleFavorite -> write {
                val contact = contactRepository.getContactById(event.contactId) ?: return@write
                contactRepository.update(contact.copy(isFavorite = !contact.isFavorite))
            }
            is ContactsUiEvent.AddContact -> write {
                contactRepository.insert(event.contact)
                _uiState.update { it.copy(showAddSheet = false) }
            }
            is ContactsUiEvent.UpdateContact -> write {
                contactRepository.update(event.contact)
                _uiState.update { it.copy(showAddSheet = false) }
            }
            is ContactsUiEvent.DeleteContact -> write { contactRepository.delete(event.contact) }
        }
    }

    /** Écrit dans le dépôt ; un échec s'affiche par [ContactsUiState.error]. */
    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message ?: "Erreur lors de l'enregistrement du contact.") }
            }
        }
    }
}

class ContactsViewModelFactory(
    private val contactRepository: ContactRepository,
    private val transactionRepository: TransactionRepository,
    private val preFilterCountry: Country? = null,
    private val preFilterOperator: Operator? = null,
    private val allowedTypes: Set<ContactType>? = null,
    private val pickerMode: Boolean = false,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ContactsViewModel::class.java)) {
            return ContactsViewModel(
                contactRepository, transactionRepository, preFilterCountry, preFilterOperator, allowedTypes, pickerMode,
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

/*
 * Builds the history screen's state from the repository's transactions, the user's search query
 * and the user's type filter, and offers a PDF export of that view. The two MutableStateFlows hold
 * the user's inputs. The setters write into them, and combine recomputes the filtered list and the
 * per-currency totals on every change. exportPdf reads the latest combined state and publishes the
 * produced file on a separate SharedFlow.
 */
package com.galriren.momoassistant.presentation.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.TreasuryClassification
import com.galriren.momoassistant.domain.model.classifyTreasury
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.usecase.ExportTransactionPdfUseCase
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val transactionRepository: TransactionRepository,
    private val exportTransactionPdfUseCase: ExportTransactionPdfUseCase
) : ViewModel() {

    /**
     * Each new value written here, including one set by onSearchQueryChange or onFilterChange,
     * makes combine rebuild uiState.
     */
    private val searchQuery = MutableStateFlow("")
    private val filter = MutableStateFlow(HistoryFilter.ALL)

    /** État UI combiné : source + recherche + filtre, totaux groupés par devise. */
    val uiState: StateFlow<HistoryUiState> = combine(
        transactionRepository.getAll(),
        searchQuery,
        filter,
    ) { transactions, query, selectedFilter ->
        val filteredByType = when (selectedFilter) {
            HistoryFilter.ALL -> transactions
            HistoryFilter.CASH_IN -> transactions.filter { it.transactionType == TransactionType.CASH_IN }
            HistoryFilter.CASH_OUT -> transactions.filter { it.transactionType == TransactionType.CASH_OUT }
        }
        // A query made only of spaces is treated like an empty one and keeps every transaction.
        // Otherwise a transaction matches when the query appears in its name or its number,
        // ignoring case.
        val filtered = if (query.isBlank()) {
            filteredByType
        } else {
            filteredByType.filter {
                it.contactName.contains(query, ignoreCase = true) ||
                    it.phoneNumber.contains(query, ignoreCase = true)
            }
        }

        // Totals are computed on the list after filtering, so they follow the search. Only
        // transactions classified INCOME or EXPENSE are summed. For example, XOF income of 1000
        // and XOF expense of 400 give one entry with income 1000 and expense 400, and entries are
        // ordered by currency code.
        val totalsByCurrency = filtered.groupBy { it.country.currencyCode }.map { (currency, txs) ->
            CurrencyTotal(
                currencyCode = currency,
                income = txs.filter { classifyTreasury(it.transactionType, it.externalSubtype) == TreasuryClassification.INCOME }.sumOf { it.amount },
                expense = txs.filter { classifyTreasury(it.transactionType, it.externalSubtype) == TreasuryClassification.EXPENSE }.sumOf { it.amount },
            )
        }.sortedBy { it.currencyCode }

        // isLoading keeps its default of false, so the first combined value replaces the loading
        // initial state.
        HistoryUiState(
            transactions = filtered,
            searchQuery = query,
            filter = selectedFilter,
            totalsByCurrency = totalsByCurrency,
        )
    }.stateIn(
        scope = viewModelScope,
        // Le flux amont reste actif 5 s après la disparition du dernier observateur.
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = HistoryUiState(isLoading = true),
    )

    // Le PDF est un fichier produit à la demande (pas un état mémorisable) : il est émis
    // sur un SharedFlow séparé.
    private val _pdfExportResult = MutableSharedFlow<File>()
    val pdfExportResult: SharedFlow<File> = _pdfExportResult.asSharedFlow()

    fun onSearchQueryChange(query: String) {
        searchQuery.value = query
    }

    fun onFilterChange(newFilter: HistoryFilter) {
        filter.value = newFilter
    }

    /** Exporte le tableau filtré courant, puis émet le fichier pour la vue ; [labels] : libellés des types et statuts. */
    fun exportPdf(labels: Map<Enum<*>, String>) {
        viewModelScope.launch {
            // This reads a snapshot. If nothing has collected uiState yet, the value is still the
            // initial loading state with an empty list.
            val transactions = uiState.value.transactions
            val filterLabel = "Filtre: ${uiState.value.filter.name}, Recherche: ${uiState.value.searchQuery}"
            val file = exportTransactionPdfUseCase(
                transactions = transactions,
                filterLabel = filterLabel,
                labels = labels,
            )
            // The shared flow has no replay, so a file emitted while no one collects is not
            // delivered later.
            _pdfExportResult.emit(file)
        }
    }
}

/*
 * Defines the history type filter, a per-currency income and expense total, and a factory that
 * builds HistoryViewModel from a transaction repository and a PDF export use case.
 */
package com.galriren.momoassistant.presentation.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.usecase.ExportTransactionPdfUseCase

/** Filtre de type de l'historique ; son nom figure dans le libellé du PDF. */
enum class HistoryFilter { ALL, CASH_IN, CASH_OUT }

/** Totaux entrée / sortie d'une devise. */
data class CurrencyTotal(
    val currencyCode: String,
    val income: Double,
    val expense: Double,
)

class HistoryViewModelFactory(
    private val transactionRepository: TransactionRepository,
    private val exportTransactionPdfUseCase: ExportTransactionPdfUseCase,
) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked because T is erased at runtime; the isAssignableFrom test below
     * is what makes it hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for HistoryViewModel or any supertype of it, so such a request also receives
        // a HistoryViewModel.
        if (modelClass.isAssignableFrom(HistoryViewModel::class.java)) {
            return HistoryViewModel(transactionRepository, exportTransactionPdfUseCase) as T
        }
        // Any other class is refused, so this factory can only serve this one view model.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

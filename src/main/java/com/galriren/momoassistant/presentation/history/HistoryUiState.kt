package com.galriren.momoassistant.presentation.history

import com.galriren.momoassistant.domain.model.Transaction

/** État UI de l'écran de l'historique. */
data class HistoryUiState(
    val transactions: List<Transaction> = emptyList(),
    val searchQuery: String = "",
    val filter: HistoryFilter = HistoryFilter.ALL,
    /** Totaux par devise, sans conversion entre devises. */
    val totalsByCurrency: List<CurrencyTotal> = emptyList(),
    val isLoading: Boolean = false,
)

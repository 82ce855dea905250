/*
 * Immutable dashboard screen state: daily totals, status counts, wallet and transaction lists,
 * agent identity, readiness flags and gateway migration progress.
 */
package com.galriren.momoassistant.presentation.dashboard

import com.galriren.momoassistant.domain.model.Transaction

/**
 * Defaults give zero counts, empty lists, false flags and null optionals, with agentName set to
 * "Organisation".
 */
data class DashboardUiState(
    val transactionsToday: Int = 0,
    val volumeToday: Double = 0.0,
    val successCount: Int = 0,
    val failedCount: Int = 0,
    val pendingCount: Int = 0,
    val wallets: List<DashboardWalletUiState> = emptyList(),
    val recentTransactions: List<Transaction> = emptyList(),
    val agentName: String = "Organisation",
    val agentFirstName: String? = null,
    val pinVerified: Boolean = false,
    val simReady: Boolean = false,
    val pendingJobsCount: Int = 0,
    val gatewayMigrationAvailable: Boolean = false,
    val gatewayMigrationInProgress: Boolean = false,
    val gatewayMigrationError: String? = null,
    val isLoading: Boolean = false,
)

/*
 * Shows transaction history as a navigation destination. The class keeps the transaction
 * repository, the PDF export use case and the nav controller it was built with. Each call gets a
 * HistoryViewModel from the first two and sends transaction taps to the transaction form.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.usecase.ExportTransactionPdfUseCase
import com.galriren.momoassistant.presentation.history.HistoryScreen
import com.galriren.momoassistant.presentation.history.HistoryViewModel
import com.galriren.momoassistant.presentation.history.HistoryViewModelFactory

internal class HistoryDestination(
    private val transactionRepository: TransactionRepository,
    private val exportTransactionPdfUseCase: ExportTransactionPdfUseCase,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // viewModel() reuses any HistoryViewModel already held by the current ViewModelStoreOwner,
        // so the factory is only used when no instance exists yet.
        val vm = viewModel<HistoryViewModel>(
            factory = HistoryViewModelFactory(transactionRepository, exportTransactionPdfUseCase),
        )
        // A tapped transaction opens the form route, which is built from both the transaction's
        // type and its id.
        HistoryScreen(
            viewModel = vm,
            onTransactionClick = { transaction ->
                navController.navigate(
                    Screen.TransactionForm.createRoute(
                        type = transaction.transactionType,
                        transactionId = transaction.id,
                    ),
                )
            },
        )
    }
}

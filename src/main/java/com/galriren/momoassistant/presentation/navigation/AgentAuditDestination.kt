/*
 * Puts the agent audit screen into navigation. When invoked as a composable, it gets an
 * AgentAuditViewModel built from the three repositories through a factory. It then passes that
 * view model and a back callback to AgentAuditScreen.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.presentation.audit.AgentAuditScreen
import com.galriren.momoassistant.presentation.audit.AgentAuditViewModel
import com.galriren.momoassistant.presentation.audit.AgentAuditViewModelFactory

internal class AgentAuditDestination(
    private val transactionRepository: TransactionRepository,
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
        // factory runs only when none exists yet and recompositions reuse one view model.
        val vm = viewModel<AgentAuditViewModel>(
            factory = AgentAuditViewModelFactory(transactionRepository, userRepository, organizationRepository),
        )
        // Keyed on navController, so the lambda keeps one identity across recompositions. Calling
        // it pops this screen and returns to the entry below it.
        val onNavigateBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        AgentAuditScreen(vm, onNavigateBack)
    }
}

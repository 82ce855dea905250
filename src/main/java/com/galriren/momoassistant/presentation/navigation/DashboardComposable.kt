/*
 * Wires the dashboard destination. Eleven of the twelve constructor dependencies are passed
 * unchanged into a view model factory, and the resulting view model drives the dashboard screen.
 * Each of the screen's navigation callbacks becomes a navigate call on the held controller.
 * Dependencies flow one way, from constructor to factory to view model, and the controller is
 * touched only inside callbacks, never during composition itself.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationService
import com.galriren.momoassistant.core.security.trust.DeviceTrustService
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.core.wallet.ActiveWalletContext
import com.galriren.momoassistant.data.local.prefs.PrivacyModePrefs
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.security.GatewayMigrationStore
import com.galriren.momoassistant.domain.usecase.security.MigrateToGatewayKeystoreUseCase
import com.galriren.momoassistant.presentation.dashboard.DashboardScreen
import com.galriren.momoassistant.presentation.dashboard.DashboardViewModel
import com.galriren.momoassistant.presentation.dashboard.DashboardViewModelFactory

/**
 * Composable for Dashboard Screen with ViewModelFactory
 */
class DashboardComposable(
    private val transactionRepository: TransactionRepository,
    private val activeWalletProfileRepository: ActiveWalletProfileRepository,
    private val activeWalletContext: ActiveWalletContext,
    private val simInfoProvider: SimInfoProvider,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val userRepository: UserRepository,
    private val gatewayMigrationPrefs: GatewayMigrationStore,
    private val migrateToGatewayKeystoreUseCase: MigrateToGatewayKeystoreUseCase,
    private val deviceTrustService: DeviceTrustService,
    private val privacyModePrefs: PrivacyModePrefs,
    private val balanceSynchronizationService: BalanceSynchronizationService,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The factory is built on every composition, but viewModel only uses it when the store
        // owner holds no DashboardViewModel yet. After that, the existing instance is returned and
        // these arguments are ignored, so a change to a dependency here does not reach an
        // already-created view model. The field gatewayMigrationPrefs holds a
        // GatewayMigrationStore and is passed under that same parameter name.
        val viewModel: DashboardViewModel = viewModel(
            factory = DashboardViewModelFactory(
                transactionRepository = transactionRepository,
                activeWalletProfileRepository = activeWalletProfileRepository,
                activeWalletContext = activeWalletContext,
                simInfoProvider = simInfoProvider,
                deviceOwnerRepository = deviceOwnerRepository,
                userRepository = userRepository,
                gatewayMigrationPrefs = gatewayMigrationPrefs,
                migrateToGatewayKeystoreUseCase = migrateToGatewayKeystoreUseCase,
                deviceTrustService = deviceTrustService,
                privacyModePrefs = privacyModePrefs,
                balanceSynchronizationService = balanceSynchronizationService
            )
        )
        // Starting a new transaction passes only the type to the form route, while tapping an
        // existing transaction passes its type and its id. The two form routes therefore differ
        // only by the id argument. History, agent tools, device trust detail and network profiles
        // use fixed routes with no arguments. None of these callbacks pop the dashboard, so it
        // stays beneath the pushed screen.
        DashboardScreen(
            viewModel = viewModel,
            onNavigateToTransactionForm = { transactionType ->
                navController.navigate(Screen.TransactionForm.createRoute(transactionType))
            },
            onNavigateToTransactionHistory = {
                navController.navigate(Screen.History.route)
            },
            onTransactionClick = { transaction ->
                navController.navigate(Screen.TransactionForm.createRoute(transaction.transactionType, transactionId = transaction.id))
            },
            onNavigateToAgent = { navController.navigate(Screen.AgentTools.route) },
            onNavigateToDeviceTrustDetail = { navController.navigate(Screen.DeviceTrustDetail.route) },
            onNavigateToNetworkProfiles = { navController.navigate(Screen.NetworkProfiles.route) }
        )
    }
}

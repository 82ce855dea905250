/*
 * Shows the settings screen as a navigation destination. The class receives all its dependencies
 * at construction. Each call gets a security-settings view model and a general settings view model
 * through factories. It then passes both view models, the remaining repositories, preferences and
 * use cases, and a set of callbacks to SettingsScreen. Each callback moves the shared nav
 * controller to one settings sub-screen.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.core.contact.ContactProfileHelper
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.data.local.prefs.PrivacyModePrefs
import com.galriren.momoassistant.data.local.prefs.SilentModePrefs
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import com.galriren.momoassistant.domain.usecase.DetectExternalTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.DetectIncomingTransfersUseCase
import com.galriren.momoassistant.domain.usecase.GetCurrentProfileUseCase
import com.galriren.momoassistant.domain.usecase.ReconcilePendingTransactionsUseCase
import com.galriren.momoassistant.presentation.security.securitysettings.SecuritySettingsViewModel
import com.galriren.momoassistant.presentation.security.securitysettings.SecuritySettingsViewModelFactory
import com.galriren.momoassistant.presentation.settings.SettingsScreen
import com.galriren.momoassistant.presentation.settings.SettingsViewModel
import com.galriren.momoassistant.presentation.settings.SettingsViewModelFactory

/**
 * The PIN vault, active wallet profile and biometric authenticator feed the security factory, and
 * the profile use case feeds the settings factory. The rest, plus the biometric authenticator a
 * second time, go straight to SettingsScreen. The nav controller is used only inside the
 * callbacks.
 */
internal class SettingsDestination(
    private val pinVaultRepository: PinVaultRepository,
    private val activeWalletProfileRepository: ActiveWalletProfileRepository,
    private val biometricAuthenticator: BiometricAuthenticator,
    private val getCurrentProfileUseCase: GetCurrentProfileUseCase,
    private val navController: NavHostController,
    private val networkProfileRepository: NetworkProfileRepository,
    private val ussdFlowConfigRepository: UssdFlowConfigRepository,
    private val simNetworkAssociationRepository: SimNetworkAssociationRepository,
    private val transactionRepository: TransactionRepository,
    private val silentModePrefs: SilentModePrefs,
    private val privacyModePrefs: PrivacyModePrefs,
    private val contactProfileHelper: ContactProfileHelper,
    private val reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    private val detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase,
    private val detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase,
) {
    /**
     * Each recomposition runs both lookups below again, but viewModel() hands back the existing
     * instances. The factories built here only matter the first time each view model is created.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The two view models are keyed by their distinct classes in the same ViewModelStoreOwner,
        // so they exist side by side rather than replacing each other.
        val securityVm = viewModel<SecuritySettingsViewModel>(
            factory = SecuritySettingsViewModelFactory(
                pinVaultRepository = pinVaultRepository,
                activeWalletProfileRepository = activeWalletProfileRepository,
                biometricAuthenticator = biometricAuthenticator,
            ),
        )
        // SettingsViewModel is built from the current-profile use case alone. The other data
        // sources reach the screen as plain parameters, not through this view model.
        val settingsVm = viewModel<SettingsViewModel>(
            factory = SettingsViewModelFactory(getCurrentProfileUseCase),
        )
        // Each navigation callback calls navigate with default options, which pushes the target
        // above settings on the back stack, so going back returns here. All callbacks but remote
        // access use a fixed route string. The DeviceLogin route is built through createRoute with
        // reauthRequired = true.
        SettingsScreen(
            onNavigateToPinSetup = { navController.navigate(Screen.PinSetup.route) },
            onNavigateToUssdDebug = { navController.navigate(Screen.UssdDebug.route) },
            onNavigateToSimManagement = { navController.navigate(Screen.SimManagement.route) },
            onNavigateToNetworkProfiles = { navController.navigate(Screen.NetworkProfiles.route) },
            onNavigateToUssdFlows = { navController.navigate(Screen.UssdFlows.route) },
            onNavigateToOrganizations = { navController.navigate(Screen.Organizations.route) },
            onNavigateToUsers = { navController.navigate(Screen.Users.route) },
            onNavigateToAgentAudit = { navController.navigate(Screen.AgentAudit.route) },
            onNavigateToSyncRuntime = {
                navController.navigate(Screen.Runtime.route)
            },
            onNavigateToStationStatus = {
                navController.navigate(Screen.StationManagement.route)
            },
            onNavigateToBackupRestore = {
                navController.navigate(Screen.BackupRestore.route)
            },
            onNavigateToDiagnosticTraces = {
                navController.navigate(Screen.DiagnosticTraces.route)
            },
            onNavigateToRemoteAccess = {
                navController.navigate(Screen.DeviceLogin.createRoute(reauthRequired = true))
            },
            onNavigateToAbout = { navController.navigate(Screen.About.route) },
            securitySettingsViewModel = securityVm,
            settingsViewModel = settingsVm,
            networkProfileRepository = networkProfileRepository,
            ussdFlowConfigRepository = ussdFlowConfigRepository,
            simNetworkAssociationRepository = simNetworkAssociationRepository,
            transactionRepository = transactionRepository,
            biometricAuthenticator = biometricAuthenticator,
            silentModePrefs = silentModePrefs,
            privacyModePrefs = privacyModePrefs,
            contactProfileHelper = contactProfileHelper,
            reconcilePendingTransactionsUseCase = reconcilePendingTransactionsUseCase,
            detectIncomingTransfersUseCase = detectIncomingTransfersUseCase,
            detectExternalTransactionsUseCase = detectExternalTransactionsUseCase,
        )
    }
}

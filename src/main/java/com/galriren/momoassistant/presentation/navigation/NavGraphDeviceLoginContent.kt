/*
 * Builds the device login destination. It reads the forceShow flag from the navigation arguments
 * and gets a DeviceLoginViewModel from a factory that receives that flag, the injected
 * repositories and use cases, the onboarding prefs and the SIM info. It then renders
 * DeviceLoginScreen with that ViewModel. A successful login leaves the screen through a callback
 * that navigates with the shared NavHostController.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.data.local.prefs.OnboardingStepPersister
import com.galriren.momoassistant.domain.repository.CountryProfileRepository
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository
import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository
import com.galriren.momoassistant.domain.usecase.AssignDeviceOwnerUseCase
import com.galriren.momoassistant.domain.usecase.CompleteOnboardingUseCase
import com.galriren.momoassistant.domain.usecase.CreateUserUseCase
import com.galriren.momoassistant.domain.usecase.security.ConfigureAgentAccessPinUseCase
import com.galriren.momoassistant.domain.usecase.security.VerifyAgentAccessPinUseCase
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginScreen
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginViewModel
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginViewModelFactory

/**
 * Holds the dependencies for the device login route. Everything except countryProfileRepository
 * and navController goes into the ViewModel factory, while countryProfileRepository is passed
 * straight to the screen.
 */
internal class NavGraphDeviceLoginContent(
    private val organizationRepository: OrganizationRepository,
    private val userRepository: UserRepository,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val assignDeviceOwnerUseCase: AssignDeviceOwnerUseCase,
    private val createUserUseCase: CreateUserUseCase,
    private val completeOnboardingUseCase: CompleteOnboardingUseCase,
    private val agentAccessPinRepository: AgentAccessPinRepository,
    private val configureAgentAccessPinUseCase: ConfigureAgentAccessPinUseCase,
    private val verifyAgentAccessPinUseCase: VerifyAgentAccessPinUseCase,
    private val biometricSessionRepository: BiometricSessionRepository,
    private val onboardingPrefs: OnboardingStepPersister,
    private val stationRepository: StationRepository,
    private val simInfoProvider: SimInfoProvider,
    private val countryProfileRepository: CountryProfileRepository,
    private val navController: NavHostController,
) {

    /**
     * Declared on AnimatedContentScope so it can be called from a navigation composable
     * destination's content lambda, where that scope is the receiver.
     */
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry,
    ) {
        // A null argument bundle gives false through the elvis, and Bundle.getBoolean returns
        // false when the key is absent, so forceShow is true only when the route explicitly passed
        // true.
        val forceShow =
            backStackEntry.arguments?.getBoolean(
                "forceShow"
            ) ?: false
        // viewModel() uses the factory only when no DeviceLoginViewModel exists yet in the current
        // ViewModelStoreOwner. On later recompositions the newly built factory is ignored and the
        // existing instance is returned, still holding the forceShow value it was created with.
        val deviceLoginVm: DeviceLoginViewModel =
            viewModel(
                factory = DeviceLoginViewModelFactory(
                    forceShow = forceShow,
                    organizationRepository = organizationRepository,
                    userRepository = userRepository,
                    deviceOwnerRepository = deviceOwnerRepository,
                    assignDeviceOwnerUseCase = assignDeviceOwnerUseCase,
                    createUserUseCase = createUserUseCase,
                    completeOnboardingUseCase = completeOnboardingUseCase,
                    agentAccessPinRepository = agentAccessPinRepository,
                    configureAgentAccessPinUseCase = configureAgentAccessPinUseCase,
                    verifyAgentAccessPinUseCase = verifyAgentAccessPinUseCase,
                    biometricSessionRepository = biometricSessionRepository,
                    onboardingPrefs = onboardingPrefs,
                    stationRepository = stationRepository,
                    simInfoProvider = simInfoProvider,
                )
            )
        // Go to the dashboard and drop the login screen from the back stack
        val onDeviceLoginSuccess = remember(navController) {
            {
                // popUpTo with inclusive = true removes the DeviceLogin entry and any entries
                // above it before Dashboard is pushed, so pressing back on the dashboard does not
                // come back here.
                navController.navigate(Screen.Dashboard.route) {
                    popUpTo(Screen.DeviceLogin.route) { inclusive = true }
                }
            }
        }
        // remember keyed on navController keeps the same onSuccess lambda across recompositions,
        // so the screen gets a stable callback until the controller changes.
        DeviceLoginScreen(
            viewModel = deviceLoginVm,
            countryProfileRepository = countryProfileRepository,
            onSuccess = onDeviceLoginSuccess
        )
    }
}

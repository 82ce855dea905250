package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Holds the dependencies for the device login route. The view model factory takes all of them
 * except countryProfileRepository, which goes straight to the screen.
 */
internal class NavGraphDeviceLoginContent(
    private val organizationRepository: com.galriren.momoassistant.domain.repository.OrganizationRepository,
    private val userRepository: com.galriren.momoassistant.domain.repository.UserRepository,
    private val deviceOwnerRepository: com.galriren.momoassistant.domain.repository.DeviceOwnerRepository,
    private val assignDeviceOwnerUseCase: com.galriren.momoassistant.domain.usecase.AssignDeviceOwnerUseCase,
    private val createUserUseCase: com.galriren.momoassistant.domain.usecase.CreateUserUseCase,
    private val completeOnboardingUseCase: com.galriren.momoassistant.domain.usecase.CompleteOnboardingUseCase,
    private val agentAccessPinRepository: com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository,
    private val configureAgentAccessPinUseCase: com.galriren.momoassistant.domain.usecase.security.ConfigureAgentAccessPinUseCase,
    private val verifyAgentAccessPinUseCase: com.galriren.momoassistant.domain.usecase.security.VerifyAgentAccessPinUseCase,
    private val biometricSessionRepository: com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository,
    private val onboardingPrefs: com.galriren.momoassistant.data.local.prefs.OnboardingStepPersister,
    private val stationRepository: com.galriren.momoassistant.domain.repository.StationRepository,
    private val simInfoProvider: com.galriren.momoassistant.core.sim.SimInfoProvider,
    private val countryProfileRepository: com.galriren.momoassistant.domain.repository.CountryProfileRepository,
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry,
    ) {
        // Falls back to false when the entry has no arguments bundle. getBoolean also returns
        // false when the key is absent.
        val forceShow =
            backStackEntry.arguments?.getBoolean(
                "forceShow"
            ) ?: false
        // forceShow is read only when the view model is first created for this entry. A later
        // change to the argument does not reach an instance that already exists.
        val deviceLoginVm: com.galriren.momoassistant.presentation.devicelogin.DeviceLoginViewModel =
            viewModel(
                factory = com.galriren.momoassistant.presentation.devicelogin.DeviceLoginViewModelFactory(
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
                navController.navigate(Screen.Dashboard.route) {
                    // inclusive = true pops DeviceLogin itself, so back from the dashboard does
                    // not reopen login. If DeviceLogin is not on the stack, nothing is popped.
                    popUpTo(Screen.DeviceLogin.route) { inclusive = true }
                }
            }
        }
        com.galriren.momoassistant.presentation.devicelogin.DeviceLoginScreen(
            viewModel = deviceLoginVm,
            countryProfileRepository = countryProfileRepository,
            onSuccess = onDeviceLoginSuccess
        )
    }
}

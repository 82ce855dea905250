package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class NavGraphPinSetupContent(
    private val configurePinUseCase: com.galriren.momoassistant.domain.usecase.security.ConfigurePinUseCase,
    private val activeWalletProfileRepository: com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository,
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(
        it: NavBackStackEntry
    ) {
        // The factory is used only when no PinSetupViewModel exists yet for this back stack entry;
        // later recompositions reuse the stored instance.
        val pinSetupVm: com.galriren.momoassistant.presentation.security.pinsetup.PinSetupViewModel =
            viewModel(
                factory = com.galriren.momoassistant.presentation.security.pinsetup.PinSetupViewModelFactory(
                    configurePinUseCase,
                    activeWalletProfileRepository
                )
            )
        // Success and back both pop this entry, returning to whichever screen pushed PIN setup.
        // Keying remember on navController keeps the same lambda instances across recompositions.
        val onPinSetupSuccess = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        val onPinSetupBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        com.galriren.momoassistant.presentation.security.pinsetup.PinSetupScreen(
            onSuccess = onPinSetupSuccess,
            onBack = onPinSetupBack,
            viewModel = pinSetupVm
        )
    }
}

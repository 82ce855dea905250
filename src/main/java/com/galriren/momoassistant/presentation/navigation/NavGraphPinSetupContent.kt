/*
 * Builds the PIN setup destination. It gets a PinSetupViewModel from a factory given the PIN
 * configuration use case and the active wallet profile repository, then shows PinSetupScreen with
 * it. Both finishing setup and going back pop the current entry, returning to the screen that
 * opened this route.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.usecase.security.ConfigurePinUseCase
import com.galriren.momoassistant.presentation.security.pinsetup.PinSetupScreen
import com.galriren.momoassistant.presentation.security.pinsetup.PinSetupViewModel
import com.galriren.momoassistant.presentation.security.pinsetup.PinSetupViewModelFactory

internal class NavGraphPinSetupContent(
    private val configurePinUseCase: ConfigurePinUseCase,
    private val activeWalletProfileRepository: ActiveWalletProfileRepository,
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // The factory is used only when no PinSetupViewModel exists yet for the current
        // ViewModelStoreOwner; otherwise the existing instance is reused.
        val pinSetupVm: PinSetupViewModel =
            viewModel(
                factory = PinSetupViewModelFactory(
                    configurePinUseCase,
                    activeWalletProfileRepository
                )
            )
        // Success and back perform the same pop. Each is remembered against navController so the
        // screen receives stable lambdas across recompositions.
        val onPinSetupSuccess = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        val onPinSetupBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        PinSetupScreen(
            onSuccess = onPinSetupSuccess,
            onBack = onPinSetupBack,
            viewModel = pinSetupVm
        )
    }
}

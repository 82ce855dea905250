/*
 * Builds the diagnostics destination. The single RuntimeDiagnostics instance held by the class
 * goes through a factory into a RuntimeDiagnosticsViewModel, which the screen renders alongside a
 * callback that pops back to the previous destination.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.presentation.runtimediagnostics.RuntimeDiagnosticsScreen
import com.galriren.momoassistant.presentation.runtimediagnostics.RuntimeDiagnosticsViewModel
import com.galriren.momoassistant.presentation.runtimediagnostics.RuntimeDiagnosticsViewModelFactory
import com.galriren.momoassistant.runtime.v2.RuntimeDiagnostics

internal class RuntimeDiagnosticsScreenContent(
    private val runtimeDiagnostics: RuntimeDiagnostics,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        val factory = RuntimeDiagnosticsViewModelFactory(
            runtimeDiagnostics = runtimeDiagnostics
        )
        // The model is looked up by its class in the current ViewModelStoreOwner. The diagnostics
        // source passed to the factory therefore takes effect only when the model is first
        // created.
        val viewModel: RuntimeDiagnosticsViewModel = viewModel(factory = factory)
        // Pops the top entry of the back stack, which returns to whichever screen pushed
        // diagnostics.
        val onNavigateBack: () -> Unit = {
            navController.popBackStack()
        }
        RuntimeDiagnosticsScreen(
            viewModel = viewModel,
            onNavigateBack = onNavigateBack
        )
    }
}

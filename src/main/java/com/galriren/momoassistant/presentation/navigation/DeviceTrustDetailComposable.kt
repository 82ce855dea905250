/*
 * Provides the device trust detail destination. A view model built from the device trust service
 * backs the detail screen, and the screen's up action pops the navigation back stack.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.core.security.trust.DeviceTrustService
import com.galriren.momoassistant.presentation.security.devicetrust.DeviceTrustDetailScreen
import com.galriren.momoassistant.presentation.security.devicetrust.DeviceTrustDetailViewModel
import com.galriren.momoassistant.presentation.security.devicetrust.DeviceTrustDetailViewModelFactory

class DeviceTrustDetailComposable(
    private val deviceTrustService: DeviceTrustService,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The factory is consulted only when the store owner has no DeviceTrustDetailViewModel
        // yet, so later compositions reuse the same instance instead of rebuilding it from the
        // service.
        val viewModel: DeviceTrustDetailViewModel = viewModel(
            factory = DeviceTrustDetailViewModelFactory(deviceTrustService = deviceTrustService)
        )
        // Going up pops the top back stack entry, which returns to whichever screen navigated
        // here.
        DeviceTrustDetailScreen(
            viewModel = viewModel,
            onNavigateUp = { navController.popBackStack() }
        )
    }
}

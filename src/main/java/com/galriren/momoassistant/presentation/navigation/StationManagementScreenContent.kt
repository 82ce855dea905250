/*
 * Builds the station management destination. Four repositories held by the class feed a
 * StationViewModelFactory, which supplies the StationViewModel for the screen. The screen gets two
 * exits: popping back, and pushing the users route.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.presentation.station.StationManagementScreen
import com.galriren.momoassistant.presentation.station.StationViewModel
import com.galriren.momoassistant.presentation.station.StationViewModelFactory

internal class StationManagementScreenContent(
    private val stationRepository: StationRepository,
    private val organizationRepository: OrganizationRepository,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val userRepository: UserRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // The factory is rebuilt on each recomposition but used only when no StationViewModel
        // exists yet in the current store. After that, the existing model and its repositories are
        // returned.
        val factory = StationViewModelFactory(
            stationRepository = stationRepository,
            organizationRepository = organizationRepository,
            deviceOwnerRepository = deviceOwnerRepository,
            userRepository = userRepository
        )
        val viewModel: StationViewModel = viewModel(factory = factory)
        // Pops the current entry, returning to the destination that opened station management.
        val onNavigateBack: () -> Unit = {
            navController.popBackStack()
        }
        // Navigating to the users route pushes it on top of this entry instead of replacing it.
        // Leaving user management therefore returns to station management with its view model
        // still in place.
        StationManagementScreen(
            viewModel = viewModel,
            onNavigateBack = onNavigateBack,
            onNavigateToUserManagement = { navController.navigate(Screen.Users.route) }
        )
    }
}

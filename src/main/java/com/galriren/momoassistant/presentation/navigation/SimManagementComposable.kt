/*
 * Builds the content for the SIM management destination. It creates a SimManagementViewModel from
 * the SIM info provider and the profile and SIM-to-network association repositories, and gives
 * SimManagementScreen only a back action that pops this entry.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.presentation.settings.SimManagementScreen
import com.galriren.momoassistant.presentation.settings.SimManagementViewModel
import com.galriren.momoassistant.presentation.settings.SimManagementViewModelFactory

/**
 * The factory gets its three dependencies in a fixed order: SimInfoProvider, profile repository,
 * association repository. It runs only when no SimManagementViewModel exists for the current store
 * owner, so later recompositions keep the same instance and its state.
 */
internal fun SimManagementComposable(
    simInfoProvider: SimInfoProvider,
    networkProfileRepository: NetworkProfileRepository,
    simNetworkAssociationRepository: SimNetworkAssociationRepository,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        val viewModel: SimManagementViewModel =
            viewModel(
                factory =
                    SimManagementViewModelFactory(
                        simInfoProvider,
                        networkProfileRepository,
                        simNetworkAssociationRepository,
                    ),
            )
        SimManagementScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
        )
    }

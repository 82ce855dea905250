/*
 * Builds the content for the USSD flows list by creating a UssdFlowsViewModel from the profile and
 * flow-config repositories. Selecting a flow turns the chosen profile and type into an editor
 * route, and the editor destination later reads them back as its profile id and transaction type
 * arguments.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import com.galriren.momoassistant.presentation.settings.UssdFlowsScreen
import com.galriren.momoassistant.presentation.settings.UssdFlowsViewModel
import com.galriren.momoassistant.presentation.settings.UssdFlowsViewModelFactory

/**
 * Only profile.id and the type go into the route; the profile object itself is not passed to the
 * editor.
 */
internal fun UssdFlowsComposable(
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        val viewModel: UssdFlowsViewModel =
            viewModel(
                factory = UssdFlowsViewModelFactory(networkProfileRepository, ussdFlowConfigRepository),
            )
        UssdFlowsScreen(
            viewModel = viewModel,
            onFlowSelected = { profile, type ->
                navController.navigate(Screen.UssdFlowEditor.createRoute(profile.id, type))
            },
            onBack = { navController.popBackStack() },
        )
    }

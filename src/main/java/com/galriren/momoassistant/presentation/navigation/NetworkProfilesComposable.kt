/*
 * Builds the content for the network profiles destination. It creates a NetworkProfilesViewModel
 * from the profile repository and prefs, then passes it to NetworkProfilesScreen along with a back
 * action and a link on to the USSD flows list. The transaction safety prefs go straight to the
 * screen and never reach the view model.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.data.local.prefs.NetworkProfilePrefs
import com.galriren.momoassistant.data.local.prefs.TransactionSafetyPrefs
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.presentation.settings.NetworkProfilesScreen
import com.galriren.momoassistant.presentation.settings.NetworkProfilesViewModel
import com.galriren.momoassistant.presentation.settings.NetworkProfilesViewModelFactory

/**
 * viewModel(factory) uses the factory only when the current store owner has no
 * NetworkProfilesViewModel yet. A fresh factory object on each recomposition therefore does not
 * reset existing screen state.
 */
internal fun NetworkProfilesComposable(
    networkProfileRepository: NetworkProfileRepository,
    networkProfilePrefs: NetworkProfilePrefs,
    navController: NavHostController,
    transactionSafetyPrefs: TransactionSafetyPrefs,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        val viewModel: NetworkProfilesViewModel =
            viewModel(
                factory = NetworkProfilesViewModelFactory(networkProfileRepository, networkProfilePrefs),
            )
        NetworkProfilesScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            transactionSafetyPrefs = transactionSafetyPrefs,
            onNavigateToUssdFlows = { navController.navigate(Screen.UssdFlows.route) },
        )
    }
